/*
 * Runs a mobile-number login for the school app. The user enters a ten-digit number, and the
 * server reports whether that number is unregistered, OTP-only or password-enabled; the screen
 * then shows only the buttons for that path. Both the OTP and password paths end in a
 * pipe-separated response that SplittheData spreads over static Constants fields and SharedPref
 * keys, starts FmcService if it is not already running, and opens MainActivity. onCreate has to
 * create sharedPref and run InitializeView first, because the device id and FCM token gathered
 * there are sent with the status request.
 */
package com.sun.driveschoolapp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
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
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.driveschoolapp.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the location and Google API callbacks, only onLocationChanged does any work: it overwrites
 * Constants.his_loc; the others are empty.
 */
public class LoginActivity extends BaseActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// UI references.
	EditText edt_confirmupdatepassword1, edt_confirmpassword;
	SharedPreferences personalInfo;
	String info;
	/**
	 * Preference file that holds only "regmobno", written each time btn_go is pressed.
	 */
	public static final String PREFS_NAME_1 = "multiemp";
	/**
	 * Main preference file: it holds "imeino", "isappfirsttime", and the name, mail and login
	 * number restored by ReadingPrefrenceFile.
	 */
	public static final String PREFS_NAME = "Login";
	public static final String PREFS_PERSONALINFO = "personalInfo";
	Button btn_go, btn_back, btn_otp, btn_password, btn_passwordLogin;

	/**
	 * Hotline is filled from field 6 of a successful login response; guardianset is read with a
	 * default of "0".
	 */
	String Retrived_logincode, name, Message, Hotline, guardianset;
	SharedPreferences prefrences, prefrences_1;
	TextInputEditText et_mobileno, et_password, et_otp;
	TextInputLayout layout_password, layout_otp;
	
	SharedPref sharedPref;

	private String loginpref = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays true until SplittheData clears it just before finishing, so it is only false after
		// a successful login.
		Constants.inLoginScreen = true;

		// Must come before setContentView; Android rejects window features requested after content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		//Animate transaction
		overridePendingTransition(R.animator.move_left_in, R.animator.move_left_out);

		// Created before InitializeView because ReadVersion and FindImeiNumber write through it;
		// moving it later would make them fail on a null field.
		sharedPref = new SharedPref(LoginActivity.this);

		InitializeView();
		ReadingPrefrenceFile();
		OnClickListeners();

		// Placeholder strings, also reset in onResume and at the start of each login attempt.
		Constants.newdistance = "loading";
		Constants.newtimeleft = "loading";
		Constants.newvehicleno = "loading";
	}

	private void InitializeView() {
		
		layout_password = (TextInputLayout) findViewById(R.id.layout_password);
		layout_otp = (TextInputLayout) findViewById(R.id.layout_otp);

		et_mobileno = (TextInputEditText) findViewById(R.id.et_mobileno);
		et_password = (TextInputEditText) findViewById(R.id.et_password);
		et_otp = (TextInputEditText) findViewById(R.id.et_otp);

		btn_otp = (Button) findViewById(R.id.btn_otp);
		btn_password = (Button) findViewById(R.id.btn_password);
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_passwordLogin = (Button) findViewById(R.id.btn_passwordLogin);

		// Version, device id and FCM token are gathered at startup; checkLogin retries the last
		// two if they are still empty when the user presses Go.
		ReadVersion();
		FindImeiNumber();

		//FCM initialze..
		getFCMId(0);
	}
	

	/**
	 * Prefixes versionName with "V ", so version 2.1 becomes "V 2.1", and stores it both in
	 * Constants and in SharedPref; on NameNotFoundException only the trace is printed and earlier
	 * values stay.
	 */
	private void ReadVersion() {
		// App version
		try {
			Constants.firmwareversion = "V "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			sharedPref.putString(Constants.VersionName, "V "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Returns without asking for READ_PHONE_STATE when it is missing, so the device id stays empty
	 * and checkLogin sends whatever Constants.DeviceIMEINumber already holds.
	 */
	private void FindImeiNumber(){
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (ActivityCompat.checkSelfPermission(LoginActivity.this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			sharedPref.putString(Constants.EmpDeviceImeiNumber, tm.getDeviceId().toString());
			Constants.DeviceIMEINumber = tm.getDeviceId().toString();
		} catch (Exception e) { // no device id, or not readable on this Android version
			e.printStackTrace();
			return;
		}

		// The id is copied into the "Login" file as "imeino" only after the read above succeeded.
		prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		prefrences.edit().putString("imeino", Constants.DeviceIMEINumber).commit();

	}

	/**
	 * type is passed through to firebase; 0 only stores the token, while 1 also starts checkLogin
	 * once a token exists.
	 */
	private void getFCMId(int type) {
		try {
			firebase(type);
		} catch (Exception e) {
			Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	/**
	 * Restores values saved by earlier logins; the login code and Constants fields default to ""
	 * and the display name to "User" when nothing has been stored.
	 */
	private void ReadingPrefrenceFile() {
		prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Retrived_logincode = prefrences.getString("LoginMobileno", "");
		Constants.employeeMobilenumber = prefrences.getString("EmployeeMobilenumber", "");
		Constants.employeeMailID = prefrences.getString("EmployeeMaildid", "");
		Constants.name = prefrences.getString("EmployeeName", "");

		guardianset = prefrences.getString("guardianset", "0");

		personalInfo = getSharedPreferences(PREFS_PERSONALINFO, MODE_PRIVATE);
		name = personalInfo.getString("Name", "User");

	}

	private void OnClickListeners() {

		// The number goes into both Constants.phoneno and Constants.regmobno before checkLogin,
		// because the status request reads Constants.phoneno rather than the field; commit writes
		// synchronously.
		btn_go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Constants.phoneno = et_mobileno.getText().toString().trim();
				Constants.regmobno = et_mobileno.getText().toString().trim();
				prefrences_1 = getSharedPreferences(PREFS_NAME_1, MODE_PRIVATE);
				SharedPreferences.Editor editor_1 = prefrences_1.edit();

				editor_1.putString("regmobno", Constants.regmobno);
				editor_1.commit();
				checkLogin();
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing removes this screen from the back stack, so returning from SchoolCode
				// does not land here again.
				Intent intent = new Intent(LoginActivity.this, SchoolCode.class);
				startActivity(intent);
				finish();
			}
		});

		// This button has two roles. Before ProcessOTP reveals layout_otp it requests an OTP;
		// afterwards it is relabelled "Login" and submits the typed OTP. The untrimmed length must
		// be exactly 10, so " 9876543210" (11 characters) does nothing and shows no message.
		btn_otp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					if(et_mobileno.getText().toString().length() == 10) {
						if (layout_otp.getVisibility() == View.VISIBLE) {
							Constants.otp = et_otp.getText().toString().trim();
							attemptLogin_OTP();
						} else {
							getOTP();
						}
					}
			}
		});

		// Switches the screen to password mode and locks the number so the password is checked
		// against the number already validated.
		btn_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				et_mobileno.setEnabled(false);
				btn_otp.setVisibility(View.GONE);
				layout_password.setVisibility(View.VISIBLE);
				btn_passwordLogin.setVisibility(View.VISIBLE);
				btn_password.setVisibility(View.GONE);
				btn_back.setVisibility(View.VISIBLE);
				
			}
		});

		btn_passwordLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Same exact-length-10 gate as the OTP button; the password is read only while its
				// layout is visible.
				if(et_mobileno.getText().toString().length() == 10) {
					if (layout_password.getVisibility() == View.VISIBLE) {
						Constants.pwd = et_password.getText().toString().trim();
						attemptLogin();
					}
				}
			}
		});
		

	}

	/**
	 * Validates the trimmed number: empty or fewer than 10 characters gives a toast. It then fills
	 * in a missing device id or token and asks the server for the login status. The first
	 * "Response" string under "data" goes to ProcessLogin. firebase(1) also enters here.
	 */
	private void checkLogin() {
		// Reset errors.
		et_mobileno.setError(null);

		// Store values at the time of the login attempt.
		String mobilenumber = et_mobileno.getText().toString().trim();

		if (TextUtils.isEmpty(mobilenumber)) {
			showToastMSG( "Enter valid Mobile Number");
		} else if (mobilenumber.length() < 10) {
			showToastMSG( "Enter valid Mobile Number");
		} else {
			if (et_mobileno.getText().toString().trim().length() <= 0) {
				showToastMSG( "Please enter Mobile Number");
			} else {
				hideKeyBoard(et_mobileno);

				// Both retries use type 0, so fetching a token here cannot start checkLogin again.
				if (Constants.isEmptyString(sharedPref.getString(Constants.EmpDeviceImeiNumber))) {
					FindImeiNumber();
				}
				if (Constants.isEmptyString(sharedPref.getString("FCMTOKENID"))) {
					getFCMId(0);
				}

				if (new ConnectionDetector(getApplicationContext())
						.isConnectingToInternet()) {
					try {
						// Phone and company id are passed through Uri.encode; the token and device
						// id are appended as they are.
						String webAction = "https://www.schoolservice.example/FindMyCabAppV2/SchoolService.asmx/getSchoolAppLoginStatus?"
								+ "MobileNo=" + Uri.encode(Constants.phoneno)
								+ "&CompanyId=" + Uri.encode(Constants.companyid)+"&DeviceToken="+sharedPref.getString("FCMTOKENID")
								+ "&DeviceIMEI="+Constants.DeviceIMEINumber
								+ "&DeviceType=Android";
						// The handler ignores the success flag and parses the body directly; a
						// missing "data" array, an empty array or a non-JSON body all end in the
						// generic retry toast.
						new RequestManager().sendRequestAsync(webAction, 3, true, "Validating...", this, new RequestManager.RequestHandler() {
							@Override
							public void onComplete(boolean success, String response) {
								try{
									JSONObject jsonObject=new JSONObject(response);
									JSONArray array=jsonObject.getJSONArray("data");
									ProcessLogin(array.getJSONObject(0).getString("Response"));
								}catch (Exception e){
									e.printStackTrace();
									showToastMSG("Something went wrong please try again");
								}
							}
						});
					} catch (Exception en) {
						// Failures while building or sending the request are only logged; the user
						// sees no message.
						en.printStackTrace();

					}
				} else {
					showToastMSG("Internet unavailable");

				}
			}
		}
	}


	/**
	 * Chooses the next step by response prefix. The unregistered-number text is shown as is and
	 * enables Back. "false" sets passwordset to "0" and offers only OTP. Anything else sets "1",
	 * locks the number and offers both OTP and password.
	 */
	public void ProcessLogin(String data) {

		if (data.startsWith("Mobileno not registered for selected Code!")) {  //mobile number not registered
			showToastMSG(data);
			btn_back.setVisibility(View.VISIBLE);
		} else if (data.startsWith("false")) {
			Constants.passwordset = "0";  //login with OTP
			btn_back.setVisibility(View.GONE);
			btn_otp.setVisibility(View.VISIBLE);
			btn_go.setVisibility(View.GONE);
		} else { // login with password
			Constants.passwordset = "1";
			et_mobileno.setEnabled(false);
			btn_go.setVisibility(View.GONE);
			btn_back.setVisibility(View.GONE);
			btn_otp.setVisibility(View.VISIBLE);
			btn_password.setVisibility(View.VISIBLE);
		}
	}

	// GetOTP

	private void getOTP() {

		// Uses the same number checks as checkLogin, then requests an OTP for Constants.phoneno;
		// the "Response" string is handed to ProcessOTP.
		et_mobileno.setError(null);

		String mobilenumber = et_mobileno.getText().toString().trim();

		if (TextUtils.isEmpty(mobilenumber)) {
			showToastMSG( "Enter valid Mobile Number");
		} else if (mobilenumber.length() < 10) {
			showToastMSG( "Enter valid Mobile Number");
		} else {
			if (et_mobileno.getText().toString().trim().length() <= 0) {
				showToastMSG( "Please enter Mobile Number");
			} else {
				hideKeyBoard(et_mobileno);
				if (new ConnectionDetector(getApplicationContext())
						.isConnectingToInternet()) {
					try {
						String webAction = "https://www.schoolservice.example/FindMyCabAppV2/SchoolService.asmx/GetOtpbasedOnMobileNumber?"
								+ "mobilenumber="
								+ Uri.encode(Constants.phoneno) + "&DeviceType=Android";

						new RequestManager().sendRequestAsync(webAction, 3, true, "Login in progress..", this, new RequestManager.RequestHandler() {
							@Override
							public void onComplete(boolean success, String response) {
								try{
									JSONObject jsonObject=new JSONObject(response);
									JSONArray array=jsonObject.getJSONArray("data");
									ProcessOTP(array.getJSONObject(0).getString("Response"));
								}catch (Exception e){
									e.printStackTrace();
									showToastMSG("Something went wrong please try again");
								}
							}
						});

					} catch (Exception en) {
						en.printStackTrace();
					}
				} else {
					showToastMSG("Internet unavailable");
				}
			}
		}
	}



	/**
	 * On the unregistered prefix the OTP layout is made INVISIBLE, which keeps its space.
	 * Otherwise it is shown and btn_otp becomes "Login"; the OTP button's listener checks this
	 * visibility to decide whether to request or submit.
	 */
	public void ProcessOTP(String data) {
		if (data.startsWith("MobileNo not yet register")) {
			showToastMSG(data);
			layout_otp.setVisibility(View.INVISIBLE);
		} else {
			et_mobileno.setEnabled(false);
			layout_otp.setVisibility(View.VISIBLE);
			btn_password.setVisibility(View.GONE);
			btn_otp.setText("Login");
			btn_back.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Handles OTP submission; the result goes to ProcessLoginResponse, which the password path
	 * shares.
	 */
	private void attemptLogin_OTP() {

		Constants.newdistance = "loading";
		Constants.newtimeleft = "loading";
		Constants.newvehicleno = "loading";

		et_otp.setError(null);

		String otpnumber = et_otp.getText().toString().trim();
		if (TextUtils.isEmpty(otpnumber)) {
			showToastMSG("Enter valid OTP");
		} else if (otpnumber.length() < 4) {
			showToastMSG("OTP Should Be Minimun 4 Characters");
		} else {
			if (et_otp.getText().toString().trim().length() <= 0) {
				showToastMSG("Please enter the OTP");
			} else {
				hideKeyBoard(et_otp);
				if (new ConnectionDetector(getApplicationContext())
						.isConnectingToInternet()) {
					try {
						String webAction = "https://www.schoolservice.example/FindMyCabAppV2/SchoolService.asmx/EMSempLoginwithOtp?"
								+ "otp="
								+ Uri.encode(et_otp.getText().toString())
								+ "&DeviceType=Android";

						new RequestManager().sendRequestAsync(webAction, 3, true, "Login in progress..", this, new RequestManager.RequestHandler() {
							@Override
							public void onComplete(boolean success, String response) {
								try{
									JSONObject jsonObject=new JSONObject(response);
									JSONArray array=jsonObject.getJSONArray("data");
									ProcessLoginResponse(array.getJSONObject(0).getString("Response"));
								}catch (Exception e){
									e.printStackTrace();
									showToastMSG("Something went wrong please try again");
								}
							}
						});

					} catch (Exception en) {
						en.printStackTrace();
					}
				} else {
					showToastMSG("Internet unavailable");
				}
			}
		}
	}

	/**
	 * Sends Constants.phoneno, which btn_go set, with the password. The password is checked for
	 * emptiness after trimming, so "   " is rejected, but the untrimmed text is what gets encoded.
	 */
	private void attemptLogin() {

		Constants.newdistance = "loading";
		Constants.newtimeleft = "loading";
		Constants.newvehicleno = "loading";

		et_password.setError(null);

		if (TextUtils.isEmpty(et_password.getText().toString().trim())) {
			showToastMSG("Enter valid Password");
		}  else {
			if (et_password.getText().toString().trim().length() <= 0) {
				showToastMSG("Please enter the Password");
			} else {
				hideKeyBoard(et_password);
				if (new ConnectionDetector(getApplicationContext())
						.isConnectingToInternet()) {
					try {
						String webAction = "https://www.schoolservice.example/FindMyCabAppV2/SchoolService.asmx/AppLoginwithMobile?"
								+ "Mobileno="
								+ Uri.encode(Constants.phoneno)
								+ "&password="
								+ Uri.encode(et_password.getText().toString())
								+ "&DeviceType=Android";

						new RequestManager().sendRequestAsync(webAction, 3, true, "Login in progress..", this, new RequestManager.RequestHandler() {
							@Override
							public void onComplete(boolean success, String response) {
								try{
									JSONObject jsonObject=new JSONObject(response);
									JSONArray array=jsonObject.getJSONArray("data");
									ProcessLoginResponse(array.getJSONObject(0).getString("Response"));
								}catch (Exception e){
									// Unlike the OTP path, parse failures here are not logged.
									showToastMSG("Something went wrong please try again");
								}
							}
						});

					} catch (Exception en) {

					}
				} else {
					showToastMSG("Internet unavailable");
				}
			}
		}
	}

	/**
	 * A successful login response contains "|". Any response without one shows the timeout message
	 * if it starts with "Timeout", and the password message otherwise. Exceptions thrown here or
	 * inside SplittheData, including too few fields, are also reported as a timeout.
	 */
	public void ProcessLoginResponse(String response) {
		
		try {
			if (response.contains("|")) {
				
				// split takes a regex, so the pipe must be escaped; an unescaped "|" would split
				// between every character.
				String spliterr[] = response.split("\\|");
				// Fields 1, 10 and 15 are committed before the status is checked, so they are
				// stored even when field 0 is then rejected.
				editor.putString("EmployeeName", spliterr[1]);
				editor.putString("EmployeeMaildid", spliterr[10]);
				editor.putString("LoginMobileno", spliterr[15]);
				editor.putString("MobileNo", Constants.phoneno);
				editor.commit();

				// Pipe-separated fields: status|name|datetime|vehicle|lat|lon|helpdesk|...

				if (spliterr[0].startsWith("1") || spliterr[0].startsWith("2")) {
					// A status starting with "1" or "2" turns vehicle tracking on and "0" turns it
					// off; both go on to SplittheData, and any other status clears the OTP field
					// and reports failure.
					Constants.startVehicleTrak = true;
					SplittheData(spliterr);
				} else if (spliterr[0].startsWith("0")) {
					Constants.startVehicleTrak = false;
					
					SplittheData(spliterr);
				} else {
					et_otp.setText("");
					showToastMSG("Login Failed Try again");
				}

			} else if (response.startsWith("Timeout")) {
				showToastMSG("Connection Timeout: Please Try Again");
			} else {
				showToastMSG( "Please enter a valid Password");
			}
		} catch (Exception e) {
			showToastMSG("Connection Timeout: Please Try Again");
		}
	}

	/**
	 * Copies fixed positions into Constants and SharedPref. Index 19 is read unguarded, so the
	 * array needs at least 20 elements; a shorter one throws back to ProcessLoginResponse. Only
	 * exactly "1" in field 0 means "Pickup"; "2" or "0" both become "Drop".
	 */
	public void SplittheData(String Splitted[]) {

		// This local SharedPref hides the field of the same name; both are built on this activity.
		SharedPref sharedPref = new SharedPref(LoginActivity.this);
		Constants.typeoftrip = Splitted[0].equals("1")?"Pickup":"Drop";
		Constants.name = Splitted[1];
		
		
		// An empty name field becomes "User", the same default ReadingPrefrenceFile uses.
		if (Constants.name.length() == 0) {

			Constants.name = "User";
		}

		Constants.datetime = Splitted[2];
		Constants.vehicleno = Splitted[3];
		Constants.lat = Splitted[4];
		Constants.lon = Splitted[5];
		Hotline = Splitted[6];
		Constants.callHelpDesk = Hotline;
		
		Constants.EmpLoginCode = Splitted[15];
		Constants.companyid = Splitted[16];
		
		//Facility Points..
		Constants.facility_lat = Splitted[17];
		Constants.facility_lon = Splitted[18];

		Constants.EmployeeId = Splitted[19];
		

		sharedPref.putString("EmpLoginCode", Splitted[15]);
		
		sharedPref.putString(Constants.TripType, Constants.typeoftrip);
		sharedPref.putString(Constants.EmpName, Splitted[1]);
		
		sharedPref.putString(Constants.DateTime, Splitted[2]);
		sharedPref.putString(Constants.VehicleNum, Splitted[3]);
		
		sharedPref.putString(Constants.Vehiclelat, Splitted[4]);
		sharedPref.putString(Constants.Vehiclelon, Splitted[5]);
		
		sharedPref.putString(Constants.HelpDesk, Splitted[6]);
		sharedPref.putString(Constants.DriverNumber, Splitted[7]);
		
		sharedPref.putString(Constants.DailytripMasterId, Splitted[8]);

		sharedPref.putString(Constants.EmpMobileNum, Splitted[9]);
		sharedPref.putString(Constants.EmpMailId, Splitted[10]);
		
		sharedPref.putString(Constants.EmpPrimary_Guardian, Splitted[11]);
		sharedPref.putString(Constants.EmpCompanyName, Splitted[12]);
		sharedPref.putString("companyid",  Splitted[16]);
		//Facilitypoints..
		sharedPref.putString(Constants.Facilitylat,  Splitted[17]);
		sharedPref.putString(Constants.Facilitylon,  Splitted[18]);

		sharedPref.putString("EmployeeId",  Splitted[19]);
		// Written after all the fields above, so the marker is only set once every key has been
		// stored.
		sharedPref.putString("LOGINSUCESS","SUCCESS");
		
		try {
			Constants.callDriver = Splitted[7];
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		Constants.dailttripmasterid = Splitted[8];

		try {
			Constants.employeeMobilenumber = Splitted[9];
			Constants.employeeMailID = Splitted[10];
			// Writes fields 9, 10 and 15 into the "Login" file; EmployeeMaildid and LoginMobileno
			// were already written there from the same fields in ProcessLoginResponse.
			saveMobileAndMailID(Splitted[9], Splitted[10], Splitted[15]);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			Constants.primaryGuardian = Splitted[11];
			Constants.CompanyName = Splitted[12];
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Checked first so repeated logins do not start the service again.
		if (!isMyServiceRunning(FmcService.class)) {
			startService(new Intent(getBaseContext(), FmcService.class));
		}
		// Seeds his_loc from gpsdataElements; later onLocationChanged calls overwrite it.
		Constants.his_loc = new LatLng(gpsdataElements.latitude,
				gpsdataElements.logitude);

		prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Intent intent = new Intent(LoginActivity.this,
				MainActivity.class);
		
		// When "isappfirsttime" is false or has never been stored, MainActivity receives extra
		// "activity" = 8.
		if (!prefrences.getBoolean("isappfirsttime", false)) {
			intent.putExtra("activity", 8);
		}
		
		
		startActivity(intent);
		// Cleared only here, just before leaving for MainActivity.
		Constants.inLoginScreen =false;
		finish();

	}

	/**
	 * All user feedback in this screen, including messages from request callbacks, goes through
	 * this short toast on the application context.
	 */
	private void showToastMSG(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	

	/**
	 * Ignores null; any failure while hiding the keyboard is only logged.
	 */
	protected void hideKeyBoard(EditText editText) {
		if (editText != null) {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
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

	/**
	 * Commits synchronously, so ReadingPrefrenceFile on the next launch sees these values.
	 */
	private void saveMobileAndMailID(String empMobile, String empMailID,
                                     String loginMobileno) {

		prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor =  prefrences.edit();
		editor.putString("EmployeeMobilenumber", empMobile);
		editor.putString("EmployeeMaildid", empMailID);
		editor.putString("LoginMobileno", loginMobileno);
		editor.commit();

	}

	/**
	 * Matches by fully qualified class name against every running service the system returns.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The only location callback that acts; it replaces the login-time his_loc with the newest
	 * fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Constants.his_loc = new LatLng(location.getLatitude(),
				location.getLongitude());
	}

	/**
	 * Resets the same placeholders as onCreate each time the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Constants.newdistance = "loading";
		Constants.newtimeleft = "loading";
		Constants.newvehicleno = "loading";
		

	}

	/**
	 * Finishes without opening SchoolCode, unlike btn_back.
	 */
	@Override
	public void onBackPressed() {		
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stores the current FCM token only when it is non-null and non-empty, which can happen before
	 * a token has been issued. It also sets the registration fields in Constants, and with mType 1
	 * it starts checkLogin. Any exception is dropped silently.
	 */
	private void firebase(int mType) {
		try {
			String refreshToken = FirebaseInstanceId.getInstance().getToken();
			if (refreshToken != null && refreshToken.length() > 0) {
				sharedPref.putString("FCMTOKENID", refreshToken);
				Constants.GCMRegistrationKey = refreshToken;
				Constants.GCMisNewRegistration = true;
				if (mType == 1) {
					checkLogin();
				}
			}
		} catch (Exception e) {

		}

	}

}
