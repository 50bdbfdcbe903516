/*
 * start walks the screens in order, passing the current Activity along. next builds whatever
 * activity the last screen started, or keeps the same screen when nothing was started. tap clicks
 * a view and prints the result. The app's requests finish on other threads, so settle alternates
 * idling the main looper with short sleeps for a fixed time instead of waiting on a condition.
 * show and print walk the visible view tree depth first, printing each non-empty text, bracketing
 * edit fields and adding their hints.
 */
package com.sun.driveschoolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/**
 * Starts the app as a user would, in Robolectric, against the school service stand-in: launches SplashScreen,
 * types the school code and mobile number (-Dschool, -Dmobile), logs in with the OTP the service sends, and
 * prints each screen it reaches with the texts it shows. Run it with the README's start command.
 */
@RunWith(AppRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The service object is kept because the OTP is read back later from its sms map.
        SchoolService service = SchoolService.start();
        String mobile = System.getProperty("mobile", "9876543210");
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show(screen);
        screen = next(screen);
        ((EditText) screen.findViewById(R.id.edt_schoolcode)).setText(System.getProperty("school", "1001"));
        screen = next(tap(screen, R.id.btn_go));
        ((EditText) screen.findViewById(R.id.et_mobileno)).setText(mobile);
        // Go starts no new activity here. For a registered number it reveals the OTP button on the
        // same screen, so the code checks visibility instead of calling next.
        tap(screen, R.id.btn_go);
        if (screen.findViewById(R.id.btn_otp).getVisibility() == View.VISIBLE) {
            tap(screen, R.id.btn_otp);
            // The texted OTP is looked up by number. Null means no SMS went out, and the run ends
            // on the login screen.
            String sms = service.sms.get(mobile);
            if (sms != null) {
                ((EditText) screen.findViewById(R.id.et_otp)).setText(sms.replaceAll("\\D", ""));
                // The first tap on this button only asked for the code; this second tap submits
                // the typed digits.
                tap(screen, R.id.btn_otp);
                next(screen);
            }
        }
    }

    /** Clicks a view, waits for the app's requests and prints the screen and any toast. */
    private Activity tap(Activity screen, int id) throws Exception {
        System.out.println("  [tap " + ((TextView) screen.findViewById(id)).getText() + "]");
        screen.findViewById(id).performClick();
        settle();
        show(screen);
        return screen;
    }

    private Activity next(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Null when the last action started nothing; the current screen is then reused.
        if (intent == null) {
            return screen;
        }
        // The class is loaded through this test's class loader so the sandbox's copy is used. The
        // intent is passed so the new screen's getIntent returns what the previous screen sent.
        Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName(), true,
                getClass().getClassLoader()).asSubclass(Activity.class), intent).setup().get();
        settle();
        show(opened);
        return opened;
    }

    /** Lets background requests finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // Runs about three seconds in all (100 rounds of 30 ms) whether or not work is pending;
        // anything slower only appears in a later print.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        // The toast is reset after printing, so the next show reports only toasts raised since
        // then.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so returning here skips the children as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // Example: an empty field with hint "Mobile" prints as "[] (Mobile)". That text is
            // never empty, so edit fields are always listed.
            if (text instanceof EditText) {
                shown = "[" + shown + "]" + (text.getHint() == null ? "" : " (" + text.getHint() + ")");
            }
            if (!shown.isEmpty()) {
                System.out.println(indent + shown);
            }
        }
        // Children print at the same indent, so the output is a flat list in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
