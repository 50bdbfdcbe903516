/*
 * Shows a login form that checks an employee code and password on the device, sends them to a
 * remote login service, and on success splits the pipe-delimited reply into trip, vehicle, contact
 * and guardian fields. Those fields go into static Constants fields, the "Login" preferences file
 * and the SharedPref store. FmcService is then started if it is not already running, and
 * MainActivity opens in place of this screen. onCreate sets things up in a fixed order: find the
 * views (which also records the app version and device ID), read the stored preferences, then wire
 * the login button. Of the location and connection callbacks, only location updates change state,
 * keeping the position that the emergency SMS builder reads.
 */
package com.sun.driveschoolapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.sun.driveschoolapp.utils.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only onLocationChanged does any work among the listener and connection callbacks. The rest are
 * empty, so connection events and provider changes have no effect on this screen.
 */
public class OldLogin extends Activity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The "Login" preferences file holds the MobileNo, EmployeeName, EmployeeMaildid,
     * EmployeeMobilenumber, imeino, guardianset and isappfirsttime keys that are read or written
     * below.
     */
    public static final String PREFS_NAME = "Login";
    public static final String PREFS_PERSONALINFO = "personalInfo";

    TextInputEditText Username, Password;
    Button login;
    Button button;
    Dialog dialog;

    /**
     * Several methods fetch this again before use, and it always points at the PREFS_NAME file.
     */
    SharedPreferences prefrences;
    SharedPreferences personalInfo;
    String info;
    String Hotline, Message;
    ProgressDialog pDialog;
    /**
     * Retrived_logincode and guardianset are loaded at startup with the defaults "NA" and "0".
     * name falls back to "User" and is used in the emergency message.
     */
    String name, Retrived_logincode, guardianset;
    private String loginpref = "";
    SharedPref sharedPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag stays true while this screen is showing and is cleared in SplittheData just
        // before the activity finishes.
        Constants.inLoginScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        overridePendingTransition(R.animator.move_left_in, R.animator.move_left_out);
        sharedPref = new SharedPref(this);
        // This must run after sharedPref is created, because ReadVersion and FindImeiNumber write
        // into it.
        FindViews();
        ReadingPrefrenceFile();


        OnClickListeners();

        // The "loading" placeholders are reset here, again before every login attempt, and on each
        // resume.
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";
    }

    private void OnClickListeners() {

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constants.phoneno is set before validation runs. The request URL reads it, and
                // ProcessLoginResponse saves it as MobileNo.
                Constants.phoneno = Username.getText().toString().trim();
                attemptLogin();
            }
        });


    }

    private void FindViews() {

        Username = (TextInputEditText) findViewById(R.id.login_username);
        Password = (TextInputEditText) findViewById(R.id.login_password);
        login = (Button) findViewById(R.id.btn_login);

        ReadVersion();
        FindImeiNumber();

    }

    private void ReadVersion() {
        try {
            // The version name gets a "V " prefix both in memory and in SharedPref. A lookup
            // failure is only logged, so neither value is set.
            Constants.firmwareversion = "V " + this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            sharedPref.putString(Constants.VersionName, "V " + this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void FindImeiNumber() {

        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the method returns before storing anything, and
        // Constants.DeviceIMEINumber keeps whatever value it already had.
        if (ActivityCompat.checkSelfPermission(OldLogin.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // If the device ID cannot be read, getDeviceId may throw or return null, which makes
        // toString throw. The catch then returns early and skips the imeino write below.
        try {
            sharedPref.putString(Constants.EmpDeviceImeiNumber, teleManager.getDeviceId().toString());

            if (ActivityCompat.checkSelfPermission(OldLogin.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Constants.DeviceIMEINumber = teleManager.getDeviceId().toString();
        } catch (Exception e) { // no device id, or not readable on this Android version
            return;
        }
        // The same ID is also written to the "Login" file under imeino. commit writes it
        // synchronously.
        prefrences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefrences.edit().putString("imeino", Constants.DeviceIMEINumber).commit();
    }

    private void ReadingPrefrenceFile() {

        prefrences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Retrived_logincode = prefrences.getString("MobileNo", "NA");
        Constants.employeeMobilenumber = prefrences.getString("EmployeeMobilenumber", "");
        Constants.employeeMailID = prefrences.getString("EmployeeMaildid", "");
        Constants.name = prefrences.getString("EmployeeName", "");
        guardianset = prefrences.getString("guardianset", "0");
        personalInfo = getSharedPreferences(PREFS_PERSONALINFO, Context.MODE_PRIVATE);
        name = personalInfo.getString("Name", "User");


    }

    private void attemptLogin() {
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";
        Username.setError(null);

        // The checks run in order and only the first failure shows a toast. An empty code is
        // caught first, then a code under four characters (for example "123"), then a blank
        // password.
        String employeecode = Username.getText().toString().trim();

        if (TextUtils.isEmpty(employeecode)) {

            showToastMSG("Enter valid Employee Code");

        } else if (employeecode.length() < 4) {

            showToastMSG("Code Should Be Minimun 4 Characters");
        } else if (Password.getText().toString().trim().length() <= 0) {

            showToastMSG("Please enter the password");
        } else {
            hideKeyBoard(Username);
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            boolean isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {
                try {
                    // The user id and password are URL-encoded so that characters such as spaces
                    // or '&' cannot break the query string. The id comes from Constants.phoneno,
                    // which the click handler set to the same trimmed text.
                    String url = "https://www.schoolcab.example/FindMyCabAppV2/SchoolService.asmx/EMSempLogin?userid="
                            + Uri.encode(Constants.phoneno) + "&password=" +
                            Uri.encode(Password.getText().toString())
                            + "&DeviceType=Android";
                    RequestManager requestManager = new RequestManager();
                    // The reply is expected to be JSON with a "data" array whose first object
                    // carries a "Response" string. The status flag is ignored, and a missing key
                    // or a non-JSON body falls into the catch with a generic toast.
                    requestManager.sendRequestAsync(url, 3, true, "Login in progress..", OldLogin.this, new RequestManager.RequestHandler() {
                        @Override
                        public void onComplete(boolean status, String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                String Response = jsonArray.getJSONObject(0).getString("Response");

                                ProcessLoginResponse(Response);
                            } catch (Exception ex) {

                                Toast.makeText(getApplicationContext(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception ex) {
                }
            } else {
                // When there is no connection, no request is made and the form keeps its input.
                Toast.makeText(getApplicationContext(), "Internet unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showToastMSG(String msg) {

        Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        // Back closes this screen directly, without returning to any earlier screen state.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix in Constants.his_loc, where sendalert reads it to build the
        // location line and map link.
        Constants.his_loc = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void ProcessLoginResponse(String Response) {

        try {
            // A successful reply is pipe-separated: index 0 is the trip code, 1 the name and 10
            // the mail id. If the reply has fewer than 11 fields, values[10] throws before commit
            // runs, so nothing is saved and the catch shows the timeout toast.
            if (Response.contains("|")) {
                prefrences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefrences.edit();
                editor.putString("MobileNo", Constants.phoneno);
                // The pipe is escaped because split takes a regular expression. String.split also
                // drops trailing empty fields, so empty fields at the end shorten the array.
                String[] values = Response.split("\\|");
                editor.putString("EmployeeName", values[1]);
                editor.putString("EmployeeMaildid", values[10]);
                editor.commit();
                // A first field starting with "1" or "2" turns vehicle tracking on, and one
                // starting with "0" turns it off; both cases go on to SplittheData. Any other
                // value counts as a failed login and clears the code field.
                if (values[0].startsWith("1") || values[0].startsWith("2")) {
                    Constants.startVehicleTrak = true;
                    SplittheData(values);
                } else if (values[0].startsWith("0")) {
                    Constants.startVehicleTrak = false;
                    SplittheData(values);

                } else {
                    Username.setText("");
                    Toast.makeText(getApplicationContext(),
                            "Login Failed Try again", Toast.LENGTH_SHORT)
                            .show();
                }

            } else if (Response.startsWith("Timeout")) {
                // A reply with no pipe is read as a timeout only if it starts with "Timeout".
                // Every other such reply is reported as an invalid ID.
                Toast.makeText(getApplicationContext(),
                        "Connection Timeout: Please Try Again",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Please enter a valid Employee ID", Toast.LENGTH_LONG)
                        .show();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),
                    "Connection Timeout: Please Try Again", Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void SplittheData(String[] values) {
        SharedPref sharedPref = new SharedPref(this);
        // Only an exact "1" means Pickup. For example, "2" still enables tracking in
        // ProcessLoginResponse but sets the trip type to Drop here.
        if (values[0].equals("1")) {
            Constants.typeoftrip = "Pickup";
        } else {
            Constants.typeoftrip = "Drop";
        }
        Constants.name = values[1];
        // An empty name field is replaced with "User" so that later displays never show a blank
        // name.
        if (Constants.name.length() == 0) {
            Constants.name = "User";
        }
        Constants.datetime = values[2];
        Constants.vehicleno = values[3];
        Constants.lat = values[4];
        Constants.lon = values[5];
        
        Hotline = values[6];
        Constants.callHelpDesk = Hotline;
        // Field 15 is optional. With 15 or fewer fields the exception is swallowed and
        // EmpLoginCode keeps its previous value.
        try {
            Constants.EmpLoginCode = values[15];
        } catch (Exception e) {
        }
        // The EmpLoginCode saved here is the code the user typed, not values[15].
        sharedPref.putString("EmpLoginCode", Username.getText().toString().trim());
        sharedPref.putString(Constants.TripType, Constants.typeoftrip);
        // When called from ProcessLoginResponse, values[10] has already been read there, so
        // indexes 0 to 10 exist for these unguarded reads.
        sharedPref.putString(Constants.EmpName, values[1]);
        sharedPref.putString(Constants.DateTime, values[2]);
        sharedPref.putString(Constants.VehicleNum, values[3]);
        sharedPref.putString(Constants.Vehiclelat, values[4]);
        sharedPref.putString(Constants.Vehiclelon, values[5]);
        sharedPref.putString(Constants.HelpDesk, values[6]);
        sharedPref.putString(Constants.DriverNumber, values[7]);
        sharedPref.putString(Constants.DailytripMasterId, values[8]);
        sharedPref.putString(Constants.EmpMobileNum, values[9]);
        sharedPref.putString(Constants.EmpMailId, values[10]);
        try {
            Constants.callDriver = values[7];
        } catch (Exception e) {
        }
        Constants.dailttripmasterid = values[8];

        try {
            Constants.employeeMobilenumber = values[9];
            Constants.employeeMailID = values[10];
            saveMobileAndMailID(values[9], values[10]);
        } catch (Exception e) {
        }
        // Fields 11 and 12 are optional. With exactly 12 fields the guardian is saved, then
        // values[12] throws and the company name is skipped.
        try {
            Constants.primaryGuardian = values[11];
            sharedPref.putString(Constants.EmpPrimary_Guardian, values[11]);
            Constants.CompanyName = values[12];
            sharedPref.putString(Constants.EmpCompanyName, values[12]);
        } catch (Exception e) {
        }


        // The service is started only when no running service has the same class name, which
        // avoids a second start on repeated logins.
        if (!isMyServiceRunning(FmcService.class)) {
            startService(new Intent(getBaseContext(), FmcService.class));
        }
        // His_loc is overwritten with the coordinates held in gpsdataElements before the main
        // screen opens.
        Constants.his_loc = new LatLng(gpsdataElements.latitude,
                gpsdataElements.logitude);

        prefrences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Intent intent = new Intent(OldLogin.this, MainActivity.class);
        // isappfirsttime defaults to false and is not set here. While it stays unset, the main
        // screen receives the extra "activity" = 8.
        boolean firsttime = prefrences.getBoolean("isappfirsttime", false);
        if (!firsttime) {
            // If the activity has never started before...
            intent.putExtra("activity", 8);
        }
        startActivity(intent);
        // The flag is cleared before finish so that other code no longer sees the login screen as
        // active.
        Constants.inLoginScreen = false;
        finish();

    }

    /**
     * Stores the installed versionCode first, then compares it with the server value. It returns
     * false only when the stored code is lower: installed 12 against "15" gives false. A
     * non-numeric reply throws in parseInt, the exception is swallowed, and the result stays true.
     */
    private Boolean CheckCurrentVersionwithResponse(String Versioncode_resp) {
        Boolean status = true;
        try {
            CheckVersionCode();
            int versioncodevalue = Integer.parseInt(Versioncode_resp);

            if (!Constants.isEmptyString(String.valueOf(sharedPref.getInt(Constants.ANDROID_VERSION)))) {
                if (sharedPref.getInt(Constants.ANDROID_VERSION) < versioncodevalue) {
                    status = false;
                } else {
                    status = true;

                }
            } else {
                status = true;
            }


        } catch (Exception e) {

        }
        return status;
    }

    private void CheckVersionCode() {
        try {
            int versionCode = this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
            sharedPref.putInt(Constants.ANDROID_VERSION, versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both values are committed together to the "Login" file, where ReadingPrefrenceFile reloads
     * them on the next launch.
     */
    private void saveMobileAndMailID(String emp_mobile, String emp_mailid) {

        prefrences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefrences.edit();
        editor.putString("EmployeeMobilenumber", emp_mobile);
        editor.putString("EmployeeMaildid", emp_mailid);
        editor.commit();


    }


    /**
     * Matches by fully qualified class name against the services the ActivityManager reports as
     * running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse-geocodes his_loc to a single address and sends a help message to
     * Constants.callHelpDesk. If geocoding fails or returns an empty list, get(0) throws inside
     * the try and the fallback text stays. A null his_loc makes both try blocks fail, which ends
     * in the error toast.
     */
    private void sendalert() {

        List<Address> addresses;
        StringBuilder addressText = new StringBuilder("");
        String strReturnedAddress = "Sorry,problem in finding exact address";

        try {
            Geocoder geocoder = new Geocoder(OldLogin.this, Locale.getDefault());
            addresses = geocoder.getFromLocation(Constants.his_loc.latitude,
                    Constants.his_loc.longitude, 1);

            if (addresses != null) {

                Address fetchedAddress = addresses.get(0);
                addressText = new StringBuilder();

                // getMaxAddressLineIndex returns the last valid index, so it is included
                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                    addressText.append(fetchedAddress.getAddressLine(i)).append(
                            "\n");
                }

                strReturnedAddress = addressText.toString();

            } else
                strReturnedAddress = "Sorry,problem in finding exact address";

        } catch (Exception e) {

        }

        try {

            // A latitude of exactly 0 is treated as no fix, so the message leaves out the address
            // and the map link.
            if (Constants.his_loc.latitude != 0) {
                Message = this.name + "(" + this.loginpref
                        + ") is in an emergency situation and needs help immediately.\nLocation: " + strReturnedAddress
                        + "\n http://maps.google.com/?q=" + Constants.his_loc.latitude + "," + Constants.his_loc.longitude;
            } else {
                Message = this.name + "(" + this.loginpref
                        + ") is in an emergency situation and needs help immediately.";
            }

            sendSMS(Constants.callHelpDesk, Message);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), " Error While Sending SMS  ",
                    Toast.LENGTH_LONG).show();
        }

    }

    private void sendSMS(String phoneNumber, String message) {

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits long text into SMS-sized parts so that the whole alert goes out
            // as one multipart send. Since no sent or delivery intents are passed, the result is
            // never reported and failures are only logged.
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void hideKeyBoard(EditText editText) {
        // A null field or a missing input service is simply ignored, so hiding the keyboard never
        // interrupts the login flow.
        if (editText != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onResume() {
        // Returning to this screen resets the same placeholders so that stale trip values are not
        // shown after a new login.
        super.onResume();
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";
    }


}
