/*
 * Built around one rule: the app runs its requests on background threads and delivers results
 * through the main looper, so every wait idles the looper and polls a condition. send assumes the
 * clicked view shows a progress dialog and waits for it to close. checked, loggedIn and opened
 * chain these steps into whole logins. server returns the service reset, so each test starts from
 * the same data.
 */
package com.sun.driveschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/** Helpers the tests share: the stand-in server, waiting on the app's background work, screens. */
class AppHelper {

    /** The running stand-in server, back at its data file's state. */
    static SchoolService server() throws Exception {
        SchoolService server = SchoolService.start();
        // Reset before each use, so OTPs, keys or replies left by an earlier test cannot leak into
        // this one.
        server.reset();
        return server;
    }

    /** Runs the main looper until condition holds (the app's requests run on background threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s deadline. The condition is checked before the deadline, so a condition that is
        // already true passes even when late.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the background request threads time to run between looper
            // idles.
            Thread.sleep(20);
        }
    }

    /** LoginActivity after Go with this number. */
    static LoginActivity checked(String mobile) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_mobileno, mobile);
        // Uses send, not click, because Go makes a server request whose progress dialog has to
        // close first.
        send(login, R.id.btn_go);
        return login;
    }

    /** The OTP the stand-in sent by SMS. */
    static String otp(SchoolService server, String mobile) {
        // Keeps only the digits of the SMS, dropping any words around the code. This throws when
        // no SMS went to that number.
        return server.sms.get(mobile).replaceAll("\\D", "");
    }

    /** MainActivity, opened by an OTP login of this number at school 1001, with its trips loaded. */
    static MainActivity loggedIn(SchoolService server, String mobile) throws Exception {
        // Set first because the mobile check and the login both use the selected school.
        Constants.companyid = "1001";
        LoginActivity login = checked(mobile);
        // The first OTP tap asks the server to send the code; after typing, the second tap submits
        // it.
        send(login, R.id.btn_otp);
        type(login, R.id.et_otp, otp(server, mobile));
        send(login, R.id.btn_otp);
        MainActivity main = opened(login, MainActivity.class);
        // The trip list gets its adapter only once the trip history answer has arrived.
        waitFor(() -> main.tripList.getAdapter() != null);
        return main;
    }

    static void click(Activity activity, int id) {
        // performClick returns false when no click listener is attached, so this asserts that the
        // view is wired.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view that sends a request, and waits for the answer (its progress dialog closes). */
    static void send(Activity activity, int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        // Read right after the click, before the answer can close it. If the click shows no
        // dialog, this is null or an older dialog, so use click for views that send nothing.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen activity opened, started as the system would start it. */
    static <T extends Activity> T opened(Activity activity, Class<T> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails unless the started activity is exactly this class. The intent is taken off the
        // started-activity queue either way.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the same intent, so its extras reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
