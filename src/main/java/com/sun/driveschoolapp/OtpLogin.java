/*
 * Runs a two-step phone login. A mobile number is sent to a web service to request an OTP, and if
 * the number is registered the OTP field and submit button appear so the OTP can be sent to a
 * second endpoint. A successful reply is a pipe-separated record whose fields go into the "Login"
 * preferences, SharedPref keys and static Constants fields. After that, the tracking service is
 * started if it isn't already running, and MainActivity opens. Both requests go through
 * RequestManager, and each callback pulls data[0].Response from the JSON reply. On creation the
 * class also records the app version and, when READ_PHONE_STATE is granted, the device id.
 */
package com.sun.driveschoolapp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.sun.driveschoolapp.utils.SharedPref;

import org.json.JSONObject;

public class OtpLogin extends BaseActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    EditText Edt_Mobileno, Edt_Otp;
    /**
     * Retrived_logincode, guardianset and name are filled from preferences in
     * ReadingPrefrenceFile, and Hotline is set from field 6 of the login record in SplittheData.
     */
    String info, guardianset, Retrived_logincode, name, Hotline, Message;

    TextView Txt_Mobile, TXT_Otp;
    Button Btn_Login;
    LinearLayout Otp_Layout, Submit_layout;
    Button Btn_Submit;
    SharedPreferences prefrences, personalInfo;

    private String loginpref = "";
    SharedPref sharedPref;

    /**
     * The "Login" preferences file holds the login mobile number, employee name, mail, mobile
     * number, "imeino" and the "isappfirsttime" flag read before opening MainActivity.
     */
    public static final String PREFS_NAME = "Login";
    public static final String PREFS_PERSONALINFO = "personalInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true until SplittheData clears it just before leaving for MainActivity; leaving
        // with Back does not clear it.
        Constants.inLoginScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_otplogin);
        overridePendingTransition(R.animator.move_left_in, R.animator.move_left_out);
        // Must be created before InitializeView, because ReadVersion and FindImeiNumber inside it
        // write through sharedPref.
        sharedPref = new SharedPref(OtpLogin.this);
        InitializeView();
        ReadingPrefrenceFile();
        OnClickListeners();

        // Resets the trip values to the "loading" placeholder; attemptLogin and onResume do the
        // same, so no values from an earlier session are shown.
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";
    }

    private void InitializeView() {
        Otp_Layout = (LinearLayout) findViewById(R.id.Otp_Layout);
        Submit_layout = (LinearLayout) findViewById(R.id.Submit_layout);
        Txt_Mobile = (TextView) findViewById(R.id.Text_MobileNo);
        TXT_Otp = (TextView) findViewById(R.id.Text_Otp);
        Edt_Mobileno = (EditText) findViewById(R.id.EDT_MobileNo);
        Edt_Otp = (EditText) findViewById(R.id.EDT_Otp);
        Btn_Login = (Button) findViewById(R.id.btn_login);
        Btn_Submit = (Button) findViewById(R.id.btn_submit);
        ReadVersion();
        FindImeiNumber();

    }

    private void ReadVersion() {
        try {
            // The version name gets a "V " prefix, so a versionName of x.y becomes "V x.y"; the
            // same string goes to Constants and to SharedPref.
            Constants.firmwareversion = "V " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            sharedPref.putString(Constants.VersionName,"V " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void FindImeiNumber() {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Without the permission the method returns before storing anything, so
            // Constants.DeviceIMEINumber and the "imeino" key keep whatever they held before.
            if (ActivityCompat.checkSelfPermission(OtpLogin.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
        try {
            sharedPref.putString(Constants.EmpDeviceImeiNumber,mngr.getDeviceId().toString());
            Constants.DeviceIMEINumber = mngr.getDeviceId().toString();
        } catch (Exception e) { // no device id, or not readable on this Android version
            e.printStackTrace();
            return;
        }
        // The "imeino" key is written only after the device id was read successfully; commit
        // writes it synchronously.
        prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefrences.edit().putString("imeino", Constants.DeviceIMEINumber).commit();

    }

    private void ReadingPrefrenceFile() {

        // Every read has a default for a first launch: empty strings for the login fields, "0" for
        // guardianset and "User" for the personal name.
        prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Retrived_logincode = prefrences.getString("LoginMobileno", "");

        Constants.employeeMobilenumber = prefrences.getString("EmployeeMobilenumber", "");
        Constants.employeeMailID = prefrences.getString("EmployeeMaildid", "");
        Constants.name = prefrences.getString("EmployeeName","");

        guardianset = prefrences.getString("guardianset", "0");

        personalInfo = getSharedPreferences(PREFS_PERSONALINFO, MODE_PRIVATE);
        name = personalInfo.getString("Name", "User");
    }

    private void OnClickListeners() {
        Btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is copied to Constants.phoneno before validation; getOTP builds the
                // request from this copy, and ProcessLoginResponse later stores it as "MobileNo".
                Constants.phoneno = Edt_Mobileno.getText().toString().trim();
                getOTP();
            }
        });

        Btn_Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.otp = Edt_Otp.getText().toString().trim();
                attemptLogin();
            }
        });
    }

    private void getOTP() {

        Edt_Mobileno.setError(null);
        String mobilenumber = Edt_Mobileno.getText().toString().trim();
        // Only the trimmed length is checked, so "98765" (5 characters) is rejected while any 10
        // or more characters pass, digits or not.
        if (TextUtils.isEmpty(mobilenumber)) {
            showToastMSG("Enter valid Mobile Number");
        } else if (mobilenumber.length() < 10) {
            showToastMSG("Enter valid Mobile Number");
        } else if (Edt_Mobileno.getText().toString().trim().length() <= 0) {
            showToastMSG("Please enter Mobile Number");
        } else {
            hideKeyBoard(Edt_Mobileno);
            ConnectionDetector internet = new ConnectionDetector(getApplicationContext());
            if (internet.isConnectingToInternet()) {
                try {
                    // The number is URL-encoded, so characters such as '+' or spaces reach the
                    // service as data instead of changing the query.
                    final String sURL = "https://www.schoolcab.example/FindMyCabAppV2/SchoolService.asmx/GetOtpbasedOnMobileNumber?mobilenumber="
                            + Uri.encode(Constants.phoneno) + "&DeviceType=Android";
                    final RequestManager reqm = new RequestManager();
                    // The callback expects a reply shaped like {"data":[{"Response":...}]}; a
                    // null, non-JSON or differently shaped result throws and shows the generic
                    // retry toast instead of reaching ProcessOTP.
                    reqm.sendRequestAsync(sURL, 3, true, "Login in progress..", this, new RequestManager.RequestHandler() {
                        @Override
                        public void onComplete(boolean success, String result) {
                            try {
                                ProcessOTP(new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("Response"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Internet unavailable", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void ProcessOTP(String strMessage) {
        // This is a prefix match on the service's text. Any other reply counts as an OTP sent: the
        // number field is locked, the login button is removed and the submit controls are shown.
        if (strMessage.startsWith("MobileNo not yet register")) {
            Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
            Otp_Layout.setVisibility(View.INVISIBLE);
        } else {

            Edt_Mobileno.setEnabled(false);
            Otp_Layout.setVisibility(View.VISIBLE);
            Btn_Login.setVisibility(View.GONE);
            Submit_layout.setVisibility(View.VISIBLE);
            Btn_Submit.setVisibility(View.VISIBLE);
        }
    }

    private void attemptLogin() {
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";


        // Reset errors.
        Edt_Otp.setError(null);
        // Store values at the time of the login attempt.
        String otpnumber = Edt_Otp.getText().toString().trim();

        // An OTP needs at least 4 characters after trimming, so "123" is rejected with the
        // minimum-length toast.
        if (TextUtils.isEmpty(otpnumber)) {
            showToastMSG("Enter valid OTP");
        } else if (otpnumber.length() < 4) {
            showToastMSG("OTP Should Be Minimun 4 Characters");
        } else if (Edt_Otp.getText().toString().trim().length() <= 0) {
            showToastMSG("Please enter the OTP");
        } else {

            hideKeyBoard(Edt_Otp);

            ConnectionDetector internet = new ConnectionDetector(getApplicationContext());
            if (internet.isConnectingToInternet()) {

                try {
                    // Only the OTP and device type go into this request; the mobile number from
                    // the first step is not included.
                    String sURL = "https://www.schoolcab.example/FindMyCabAppV2/SchoolService.asmx/EMSempLoginwithOtp?otp=" + Uri.encode(Edt_Otp.getText().toString()) + "&DeviceType=Android";
                    final RequestManager reqm = new RequestManager();
                    reqm.sendRequestAsync(sURL, 3, true, "Login in progress..", this, new RequestManager.RequestHandler() {
                        @Override
                        public void onComplete(boolean success, String result) {
                            try {
                                String status = new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("Response");
                                ProcessLoginResponse(status);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Internet unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void ProcessLoginResponse(String strMessage) {
        try {
            // Only a reply containing '|' is treated as a login record; any other reply shows a
            // timeout toast if it starts with "Timeout", or an invalid-ID toast otherwise.
            if (strMessage.contains("|")) {
                prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor spEdit = prefrences.edit();
                spEdit.putString("MobileNo", Constants.phoneno);
                // The pipe is escaped because split takes a regex. String.split also drops
                // trailing empty fields, so a record with blank final fields can yield fewer than
                // 16 entries. Then s[10] or s[15] throws, and the catch below shows the timeout
                // toast.
                String s[] = strMessage.split("\\|");
                // These three keys are committed before the status field is checked, so they are
                // saved even when the status leads to "Login Failed".
                spEdit.putString("EmployeeName", s[1]);
                spEdit.putString("EmployeeMaildid", s[10]);
                spEdit.putString("LoginMobileno", s[15]);
                spEdit.commit();
                // Only the first character of the status is tested: "1…" or "2…" turns tracking
                // on, "0…" turns it off, and anything else clears the OTP field and asks to retry.
                if (s[0].startsWith("1") || s[0].startsWith("2")) {
                    Constants.startVehicleTrak = true;
                    SplittheData(s);
                } else if (s[0].startsWith("0")) {
                    Constants.startVehicleTrak = false;
                    SplittheData(s);
                } else {
                    Edt_Otp.setText("");
                    Toast.makeText(getApplicationContext(), "Login Failed Try again", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (strMessage.startsWith("Timeout")) {
                    Toast.makeText(getApplicationContext(), "Connection Timeout: Please Try Again", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter a valid Employee ID", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Connection Timeout: Please Try Again", Toast.LENGTH_LONG).show();
        }
    }

    public void SplittheData(String S[]) {

        SharedPref shp = new SharedPref(this);
        // Only an exact "1" gives "Pickup"; "0" and "2" both give "Drop".
        Constants.typeoftrip = S[0].equals("1") ? "Pickup" : "Drop";
        Constants.name = S[1];
        // An empty name field falls back to "User", matching the default ReadingPrefrenceFile uses
        // for the personal name.
        if (Constants.name.length() == 0) {
            Constants.name = "User";
        }
        Constants.datetime = S[2];
        Constants.vehicleno = S[3];
        Constants.lat = S[4];
        Constants.lon = S[5];

        Constants.callHelpDesk = Hotline = S[6];
        Constants.EmpLoginCode = S[15];
        // Each record field is copied under its own SharedPref key. Fields 13 and 14 are not
        // stored.
        shp.putString("EmpLoginCode",S[15]);
        shp.putString(Constants.TripType, Constants.typeoftrip);
        shp.putString(Constants.EmpName, S[1]);
        shp.putString(Constants.DateTime, S[2]);
        shp.putString(Constants.VehicleNum,S[3]);
        shp.putString(Constants.Vehiclelat,S[4]);
        shp.putString(Constants.Vehiclelon, S[5]);
        shp.putString(Constants.HelpDesk, S[6]);
        shp.putString(Constants.DriverNumber, S[7]);
        shp.putString(Constants.DailytripMasterId, S[8]);
        shp.putString(Constants.EmpMobileNum, S[9]);
        shp.putString(Constants.EmpMailId, S[10]);
        shp.putString(Constants.EmpPrimary_Guardian, S[11]);
        shp.putString(Constants.EmpCompanyName, S[12]);

        try {
            Constants.callDriver = S[7];
        } catch (Exception e) {
            e.printStackTrace();
        }
        Constants.dailttripmasterid = S[8];

        try {
            Constants.employeeMobilenumber = S[9];
            Constants.employeeMailID = S[10];
            // This rewrites "EmployeeMaildid" and "LoginMobileno" with the same values stored in
            // ProcessLoginResponse and adds "EmployeeMobilenumber". ReadingPrefrenceFile reads all
            // three back into Constants on the next launch.
            saveMobileAndMailID(S[9], S[10], S[15]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Constants.primaryGuardian = S[11];
            Constants.CompanyName = S[12];
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checking first avoids a second startService call, which on a running service would
        // deliver another start command instead of creating a new instance.
        if (!isMyServiceRunning(FmcService.class)) {
            startService(new Intent(getBaseContext(), FmcService.class));
        }

        // Sets the history location from the coordinates held in gpsdataElements at this moment;
        // later fixes arrive through onLocationChanged.
        Constants.his_loc=new LatLng(gpsdataElements.latitude,gpsdataElements.logitude);

        prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Intent intent = new Intent(OtpLogin.this, MainActivity.class);
        // When "isappfirsttime" is false or was never stored, MainActivity gets "activity" = 8 as
        // an extra; this class never writes that key.
        if (prefrences.getBoolean("isappfirsttime", false) == false) {
            intent.putExtra("activity", 8);
        }

        startActivity(intent);
        Constants.inLoginScreen = false;
        // Finishing removes the login screen, so Back from MainActivity does not return to it.
        OtpLogin.this.finish();
    }


    private void showToastMSG(String string) {

        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null field is ignored, and any failure from the input method service is caught and logged.
     */
    protected void hideKeyBoard(EditText edt) {

        try {
            if (edt != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveMobileAndMailID(String empMobile, String emailId, String EmpLoginCode) {
        prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor spEdit = prefrences.edit();
        spEdit.putString("EmployeeMobilenumber", empMobile);
        spEdit.putString("EmployeeMaildid", emailId);
        spEdit.putString("LoginMobileno",EmpLoginCode);
        spEdit.commit();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for every running service the call may report, and the match uses the
        // fully qualified class name from serviceClass.getName().
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location fix replaces Constants.his_loc with the new latitude and longitude.
        Constants.his_loc = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }





    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only at creation, so the placeholders are reset
        // each time.
        Constants.newdistance = "loading";
        Constants.newtimeleft = "loading";
        Constants.newvehicleno = "loading";
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity; Constants.inLoginScreen is left unchanged.
        OtpLogin.this.finish();

    }
    @Override
    public void onPause(){
        super.onPause();
    }


}
