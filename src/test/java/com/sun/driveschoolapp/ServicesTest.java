/*
 * Exercises the app's services directly: FmcService's polling thread, ForegroundService's accept
 * and reject handling, and PushNotification's handling of each push kind. Services are built with
 * Robolectric and fed start commands or intents by hand. Their effects are read from the shadow
 * notification manager, the started-service queue, dialogs, toasts and the server's recorded maps.
 * The polling test steers the loop through reflection: pass sets the private counter and
 * interrupts the sleep, so a chosen pass runs at once.
 */
package com.sun.driveschoolapp;

import static com.sun.driveschoolapp.AppHelper.server;
import static com.sun.driveschoolapp.AppHelper.toast;
import static com.sun.driveschoolapp.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import schoolservice.SchoolService;

/** FmcService polling, ForegroundService accept / reject, push messages. */
@RunWith(AppRunner.class)
public class ServicesTest {

    /**
     * All services here post through the application's notification manager, so one shadow sees
     * every notification.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Service.NOTIFICATION_SERVICE));
    }

    /**
     * Removes and returns the next recorded service start, or null when none is left.
     */
    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void pollingSendsThePushKeyWarnsOfTheVehicleAndTakesAlerts() throws Exception {
        SchoolService server = server();
        Constants.EmpLoginCode = "NA"; // the server refuses the key until a login sets the code
        Constants.GCMRegistrationKey = "push-key-1";
        Constants.GCMisNewRegistration = true;
        Constants.startVehicleTrak = true;
        Constants.isWithin100m = false;
        Constants.vehicleno = "KA01AB1234";
        gpsdataElements.Distance = 0.5f;
        // Two start commands: the first begins polling, and the second is what an alarm restart
        // would deliver.
        FmcService fmc = Robolectric.buildService(FmcService.class).create().startCommand(0, 1).startCommand(0, 2).get();
        AlarmManager alarms = (AlarmManager) fmc.getSystemService(Service.ALARM_SERVICE);
        // The alarm scheduled during start must start FmcService again, which is the job Alarm
        // does.
        Intent rearm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FmcService.class.getName(), rearm.getComponent().getClassName());

        Thread loop = null;
        int loops = 0;
        // Finds the polling thread by its type among all live threads and counts how many exist.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof FmcService.ServerCommunication) {
                loop = thread;
                loops++;
            }
        }
        assertEquals(1, loops); // the second start (the alarm's) keeps the one polling thread

        pass(loop, 1); // a refused key is sent again on a later pass, not in a loop of its own
        // Still pending because the code was "NA" on that pass.
        assertTrue(Constants.GCMisNewRegistration);
        Constants.EmpLoginCode = "EMP1001";
        // Pass 120 runs once a login code is set. After it, the key must be stored on the server,
        // the vehicle warning posted and trip alert N77 taken.
        pass(loop, 120);
        assertEquals("push-key-1", server.pushKeys.get("EMP1001"));
        assertFalse(Constants.GCMisNewRegistration);
        // At 0.5 km, inside the window, the radius warning is posted as notification 0.
        assertEquals("KA01AB1234 is within 1000m radius.", shadowOf(notifications().getNotification(0)).getContentText());
        // The trip alert is shown through ForegroundService, started with the startforeground
        // action.
        Intent trip = nextService();
        assertEquals(ForegroundService.class.getName(), trip.getComponent().getClassName());
        assertEquals("com.sun.ntfmc.action.startforeground", trip.getAction());
        assertEquals("N77", Constants.notificationID);

        // 1.5 km is outside the 200-1000 m window.
        Constants.isWithin100m = false;
        // isWithin100m was reset first, so if it is still false after this pass, no new warning
        // was raised.
        gpsdataElements.Distance = 1.5f;
        pass(loop, 130);
        assertFalse(Constants.isWithin100m);
        // Still one notification: only the earlier warning is posted.
        assertEquals(1, notifications().size());

        // The trip alert was acknowledged, so the next poll takes the message alert.
        pass(loop, 240);
        // The message alert is posted as notification 1.
        assertEquals("School notice", shadowOf(notifications().getNotification(1)).getContentTitle());
        // This alert starts no foreground service.
        assertNull(nextService());

        // A $SUNNOTIFY alert shows its dialog through the helper FmcService made.
        pass(loop, 360);
        // Idles the main looper so work the pass posted there runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exam = ShadowDialog.getLatestDialog();
        assertNotNull(exam);
        assertEquals("Exam", ((TextView) exam.findViewById(R.id.txt_customheader)).getText().toString());
        assertEquals("Exams start Monday", ((TextView) exam.findViewById(R.id.txt_custommessage)).getText().toString());

        // Stops the service, interrupts the thread and waits up to 5 s; the thread must have ended
        // by then.
        fmc.onDestroy();
        loop.interrupt();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    /** Lets the polling loop run its pass number count now, instead of after its 10 s sleep. */
    static void pass(Thread loop, int count) throws Exception {
        // counter is private to the thread class, so it is reached through reflection.
        Field counter = loop.getClass().getDeclaredField("counter");
        counter.setAccessible(true);
        // Set one below the wanted pass, so the loop's own increment lands on count. Example:
        // pass(loop, 120) writes 119.
        counter.setInt(loop, count - 1);
        // The interrupt cuts the current 10 s sleep short, so the next pass starts now.
        loop.interrupt();
        // Done only when the counter has reached count and the thread is asleep again inside
        // goSleep, which means the whole pass ran. TIMED_WAITING alone could be some other timed
        // wait inside the pass.
        waitFor(() -> counter.getInt(loop) == count && loop.getState() == Thread.State.TIMED_WAITING
                && Arrays.toString(loop.getStackTrace()).contains("goSleep"));
    }

    @Test
    public void tripAlertAcceptedOrRejectedWithATime() throws Exception {
        SchoolService server = server();
        Constants.EmpLoginCode = "EMP1001";
        Constants.notificationID = "N77";
        Constants.notificationContext = "Pickup tomorrow at 07:30 from Main Gate";
        // Built with the same startforeground action FmcService used for trip N77.
        ForegroundService service = Robolectric.buildService(ForegroundService.class,
                new Intent().setAction("com.sun.ntfmc.action.startforeground")).create().startCommand(0, 1).get();
        Notification alert = shadowOf(service).getLastForegroundNotification();
        assertEquals(Constants.notificationContext, shadowOf(alert).getContentText());
        // FLAG_ONGOING_EVENT is set, so the alert cannot be swiped away.
        assertTrue((alert.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Reject is action 0 and Accept is action 1; the taps below rely on that order.
        assertEquals("Reject", alert.actions[0].title);
        assertEquals("Accept", alert.actions[1].title);
        // The content intent is checked by resolving it to an activity, which must be
        // MainActivity.
        ResolveInfo opens = service.getPackageManager().resolveActivity(
                shadowOf(alert.contentIntent).getSavedIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), opens.activityInfo.name);

        // Accept replies at once with time "NA", and the toast appears after the request returns.
        tap(service, alert.actions[1]);
        waitFor(() -> "Trip N77: Accept recorded".equals(toast()));
        assertEquals("Accept|NA", server.replies.get("N77"));

        // Reject shows a time picker instead of replying.
        Dialog picker = tap(service, alert.actions[0]);
        // Closing the picker without choosing a time toasts a reminder and leaves the earlier
        // Accept reply unchanged.
        picker.findViewById(R.id.btn_pop_close).performClick();
        assertEquals("Kindly submit your confirmation", toast());
        assertFalse(picker.isShowing());
        assertEquals("Accept|NA", server.replies.get("N77"));

        picker = tap(service, alert.actions[0]);
        // Choosing 19:30 must tint only that button.
        picker.findViewById(R.id.btn_1930).performClick();
        int[] at = new int[2];
        for (int id : TIMES) { // each time inside the dialog, and only the chosen one tinted
            View time = picker.findViewById(id);
            time.getLocationInWindow(at);
            // The button's right edge must lie within the dialog window's width.
            assertTrue(at[0] + time.getWidth() <= picker.getWindow().getDecorView().getWidth());
            // A colour filter on the nine-patch background marks the chosen time; the other
            // buttons have none.
            ColorFilter tint = ((NinePatchDrawable) time.getBackground()).getPaint().getColorFilter();
            assertEquals(id == R.id.btn_1930, tint != null);
        }
        // Submit sends Reject with the chosen time, which replaces the stored reply for N77.
        picker.findViewById(R.id.btn_popup_timepicker).performClick();
        waitFor(() -> "Trip N77: Reject 19:30 recorded".equals(toast()));
        assertEquals("Reject|19:30", server.replies.get("N77"));
    }

    /**
     * Ids of every time button in the picker, from 17:30 through 00:30.
     */
    static final int[] TIMES = {R.id.btn_1730, R.id.btn_1830, R.id.btn_1930, R.id.btn_2030, R.id.btn_2130,
            R.id.btn_2200, R.id.btn_2230, R.id.btn_2300, R.id.btn_2330, R.id.btn_2400, R.id.btn_0030};

    /** Taps a notification button: the service gets its intent. Returns the dialog it shows, if any. */
    static Dialog tap(Service service, Notification.Action button) {
        // Hands the action's saved intent straight to onStartCommand with start id 2, as the
        // system would on a tap.
        service.onStartCommand(shadowOf(button.actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // If this tap showed no dialog, this is null or a dialog from an earlier tap.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pushMessagesShownByKind() throws Exception {
        server();
        // For these three kinds, the notification text is the last |-separated field of the
        // message.
        assertEquals("A new version is available", push("$SUNNEWVERSIONAPP|0|https://www.schoolservice.example/app.apk|A new version is available"));
        assertEquals("School closes at 12:00 on Friday", push("$SUNFMCMSG|0|School notice|School closes at 12:00 on Friday"));
        assertEquals("The vehicle has reached Main Gate", push("$SUNPICKUP|0|T1001|Pickup|The vehicle has reached Main Gate"));
        // In the background too, a pickup notification opens the app.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        // Makes another app's activity the top task, so this app counts as being in the
        // background.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Service.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
        push("$SUNPICKUP|0|T1001|Pickup|The vehicle has reached Main Gate");
        ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        // In the background, the pickup notification opens SplashScreen, so the app starts through
        // its launcher chain.
        assertEquals(SplashScreen.class.getName(), opens.activityInfo.name);
        assertEquals("Asha has reached home", push("$SUNFMCSAFEHOME|0|Safe home|Asha has reached home"));
        // The safe-home notification is posted as ongoing.
        assertTrue((notifications().getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        push("$SUNWISHES|0|Happy holidays|Season's greetings|https://www.schoolservice.example/images/wishes.png");
        // The wishes notification is posted only after background work, hence the wait; its
        // big-picture extra must then be present.
        waitFor(() -> "Happy holidays".equals(shadowOf(notifications().getNotification(1)).getContentText()));
        assertNotNull(notifications().getNotification(1).extras.get(Notification.EXTRA_PICTURE));

        // $SUNNOTIFY shows a dialog whose header and message come from its last two fields.
        push("$SUNNOTIFY|0|Holiday|School is closed tomorrow");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Holiday", ((TextView) dialog.findViewById(R.id.txt_customheader)).getText().toString());
        assertEquals("School is closed tomorrow", ((TextView) dialog.findViewById(R.id.txt_custommessage)).getText().toString());

        // A new-trip push starts ForegroundService and stores the trip text in
        // Constants.notificationContext for it.
        push("$SUNFMCNEWTRIP|N78|New trip|Drop today at 15:00");
        assertEquals(ForegroundService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Drop today at 15:00", Constants.notificationContext);
    }

    /** Delivers a push as GCM does; returns the text of the notification it posted. */
    static String push(String message) {
        // Each call builds a fresh service instance with the message extra and gives it one start
        // command.
        Robolectric.buildService(PushNotification.class, new Intent().putExtra("message", message)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Every push kind here posts under id 1, so this reads the newest push notification.
        Notification notification = notifications().getNotification(1);
        // Returns null when nothing has been posted under id 1; String.valueOf turns a missing
        // content text into the string "null".
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }
}
