/*
 * Drives the three login screens, LoginActivity, OtpLogin and OldLogin, against the SchoolService
 * server, which is reset before each test with school 1001 selected. Every successful path ends in
 * loggedIn, which checks five things: MainActivity opened, the login screen finishing, the code
 * and name in Constants, the name in the "Login" preferences, and FmcService started. The numbers
 * used are 9876543210, registered at school 1001 for OTP only; 9876500001, which also has a
 * password; and 9000000000, which is not registered. OldLogin uses employee code EMP2001 instead
 * of a number.
 */
package com.sun.driveschoolapp;

import static com.sun.driveschoolapp.AppHelper.checked;
import static com.sun.driveschoolapp.AppHelper.click;
import static com.sun.driveschoolapp.AppHelper.opened;
import static com.sun.driveschoolapp.AppHelper.otp;
import static com.sun.driveschoolapp.AppHelper.send;
import static com.sun.driveschoolapp.AppHelper.server;
import static com.sun.driveschoolapp.AppHelper.shown;
import static com.sun.driveschoolapp.AppHelper.toast;
import static com.sun.driveschoolapp.AppHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.driveschoolapp.utils.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/** The logins, against the school service stand-in. */
@RunWith(AppRunner.class)
public class LoginTest {
    /**
     * Kept so tests can read back the OTP the server sent to a number.
     */
    SchoolService server;

    @Before
    public void setUp() throws Exception {
        server = server();
        // companyid is static, so every test sets it again rather than relying on an earlier
        // test's value.
        Constants.companyid = "1001";
    }

    @Test
    public void statusCheckShowsBackOtpOrPassword() throws Exception {
        // An unknown number leaves only Back and Go, with no OTP button.
        LoginActivity login = checked("9000000000");
        assertEquals("Mobileno not registered for selected Code!", toast());
        assertTrue(shown(login, R.id.btn_back) && shown(login, R.id.btn_go) && !shown(login, R.id.btn_otp));

        // Cleared so the next assert cannot pass on the earlier toast.
        ShadowToast.reset();
        Constants.companyid = "1002"; // registered at the other school
        // The same number is refused at school 1002, so registration is checked per school.
        checked("9876543210");
        assertEquals("Mobileno not registered for selected Code!", toast());

        // Set back before the next checks because the static value would otherwise carry over.
        Constants.companyid = "1001";
        login = checked("9876543210");
        // For an OTP-only number, Go and Back are hidden and no password option is offered.
        assertTrue(shown(login, R.id.btn_otp) && !shown(login, R.id.btn_password));
        assertFalse(shown(login, R.id.btn_go) || shown(login, R.id.btn_back));

        login = checked("9876500001");
        // A number with a password offers both choices, and the mobile field is disabled.
        assertTrue(shown(login, R.id.btn_otp) && shown(login, R.id.btn_password) && !shown(login, R.id.btn_go));
        assertFalse(login.findViewById(R.id.et_mobileno).isEnabled());
    }

    @Test
    public void otpLoginSavesTheRecordStartsPollingAndOpensTrips() throws Exception {
        LoginActivity login = checked("9876543210");
        // The first OTP tap requests the code and reveals the OTP entry.
        send(login, R.id.btn_otp);
        assertTrue(shown(login, R.id.layout_otp));
        type(login, R.id.et_otp, otp(server, "9876543210"));
        send(login, R.id.btn_otp);
        loggedIn(login, "EMP1001", "Asha Rao");
        // Fields of the server's employee record end up in Constants and in SharedPref.
        assertEquals("501", Constants.EmployeeId);
        assertEquals("9876543210", Constants.employeeMobilenumber);
        assertEquals("Pickup", Constants.typeoftrip);
        assertEquals("KA01AB1234", new SharedPref(login).getString(Constants.VehicleNum));
        // The push token the login stored is the key the polling service sends.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Constants.GCMRegistrationKey);
        // Still true after login: sending the key is left to the polling service, which clears the
        // flag once the key is sent.
        assertTrue(Constants.GCMisNewRegistration);
    }

    @Test
    public void passwordLogin() throws Exception {
        LoginActivity login = checked("9876500001");
        // Uses click, not send, because choosing the password path only reveals fields and makes
        // no request.
        click(login, R.id.btn_password);
        assertTrue(shown(login, R.id.layout_password) && shown(login, R.id.btn_passwordLogin));
        type(login, R.id.et_password, "pass123");
        send(login, R.id.btn_passwordLogin);
        loggedIn(login, "EMP1002", "Ravi Kumar");
    }

    @Test
    public void employeeCodeLogin() throws Exception {
        // OldLogin logs in with employee code and password instead of a mobile number.
        OldLogin login = Robolectric.buildActivity(OldLogin.class).setup().get();
        type(login, R.id.login_username, "EMP2001");
        type(login, R.id.login_password, "teach42");
        send(login, R.id.btn_login);
        loggedIn(login, "EMP2001", "Meena Das");
    }

    @Test
    public void olderOtpScreenLogin() throws Exception {
        OtpLogin login = Robolectric.buildActivity(OtpLogin.class).setup().get();
        type(login, R.id.EDT_MobileNo, "9876543210");
        // On this older screen, Login sends the OTP and reveals a separate OTP layout with its own
        // Submit button.
        send(login, R.id.btn_login);
        assertTrue(shown(login, R.id.Otp_Layout) && shown(login, R.id.btn_submit));
        type(login, R.id.EDT_Otp, otp(server, "9876543210"));
        send(login, R.id.btn_submit);
        loggedIn(login, "EMP1001", "Asha Rao");
    }

    @Test
    public void loginScreensOpenWithThePhonePermissionOnADeviceWithoutAnId() {
        // With the phone permission granted but no device id available, each screen must get
        // through onCreate without finishing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(OtpLogin.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(OldLogin.class).setup().get().isFinishing());
    }

    @Test
    public void refusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty number is refused on the device with a toast and no request, so click is
        // enough.
        click(login, R.id.btn_go);
        assertEquals("Enter valid Mobile Number", toast());
        ShadowToast.reset();
        // Five digits are refused the same way.
        type(login, R.id.et_mobileno, "98765");
        click(login, R.id.btn_go);
        assertEquals("Enter valid Mobile Number", toast());

        login = checked("9876543210");
        send(login, R.id.btn_otp);
        // A two-digit OTP is refused before sending. The four-digit 0000 below does go to the
        // server, which rejects it.
        type(login, R.id.et_otp, "12");
        click(login, R.id.btn_otp);
        assertEquals("OTP Should Be Minimun 4 Characters", toast());
        type(login, R.id.et_otp, "0000");
        send(login, R.id.btn_otp);
        assertEquals("Please enter a valid Password", toast());

        login = checked("9876500001");
        click(login, R.id.btn_password);
        // An empty password is refused on the device without a request.
        click(login, R.id.btn_passwordLogin);
        assertEquals("Enter valid Password", toast());
        // A wrong password reaches the server and is refused there, hence send.
        type(login, R.id.et_password, "wrong");
        send(login, R.id.btn_passwordLogin);
        assertEquals("Please enter a valid Password", toast());

        OtpLogin otpLogin = Robolectric.buildActivity(OtpLogin.class).setup().get();
        type(otpLogin, R.id.EDT_MobileNo, "9000000000");
        // For an unknown number, the older screen toasts and keeps the OTP layout hidden.
        send(otpLogin, R.id.btn_login);
        assertEquals("MobileNo not yet registered", toast());
        assertFalse(shown(otpLogin, R.id.Otp_Layout));

        OldLogin oldLogin = Robolectric.buildActivity(OldLogin.class).setup().get();
        type(oldLogin, R.id.login_username, "EMP2001");
        type(oldLogin, R.id.login_password, "wrong");
        send(oldLogin, R.id.btn_login);
        assertEquals("Please enter a valid Employee ID", toast());
        // A refused login must start no activity.
        assertEquals(null, shadowOf(oldLogin).getNextStartedActivity());
    }

    /**
     * The shared check at the end of every successful login. opened consumes the MainActivity
     * intent, and the next queued service start must be FmcService.
     */
    void loggedIn(Activity login, String code, String name) {
        opened(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(code, Constants.EmpLoginCode);
        assertEquals(name, Constants.name);
        SharedPreferences prefs = login.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Read from the "Login" preferences file under "EmployeeName", where the login must have
        // written the name.
        assertEquals(name, prefs.getString("EmployeeName", ""));
        // getNextStartedService removes the entry it returns, so each check consumes one recorded
        // start.
        assertEquals(FmcService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
