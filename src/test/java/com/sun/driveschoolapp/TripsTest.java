/*
 * Robolectric tests that log in through AppHelper against server(), read the trip rows that
 * MainActivity's tripList lays out, cancel the first row through its confirm dialog, and open the
 * profile and come back. Rows are looked up by child view, so a lookup only works for a row that
 * is laid out on screen. The server keeps its trip state for the whole test. A cancel made from
 * one activity therefore decides what the server answers when another activity asks next, and that
 * is how the refusal case is reached.
 */
package com.sun.driveschoolapp;

import static com.sun.driveschoolapp.AppHelper.click;
import static com.sun.driveschoolapp.AppHelper.loggedIn;
import static com.sun.driveschoolapp.AppHelper.opened;
import static com.sun.driveschoolapp.AppHelper.server;
import static com.sun.driveschoolapp.AppHelper.toast;
import static com.sun.driveschoolapp.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.driveschoolapp.utils.OrderHistory;
import com.sun.driveschoolapp.utils.OrderHistoryAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Trips and cancel, and the profile, from a login. */
@RunWith(AppRunner.class)
@Config(qualifiers = "h1000dp") // room for every trip row
public class TripsTest {

    @Test
    public void tripsListedAndANotStartedOneCancelled() throws Exception {
        // An employee with no trips gets an empty list, not a crash.
        ListView empty = new ListView(RuntimeEnvironment.getApplication());
        // getCount asks the adapter and needs no layout, so an empty backing list gives 0.
        empty.setAdapter(new OrderHistoryAdapter(RuntimeEnvironment.getApplication(), R.layout.row_trip, new ArrayList<OrderHistory>()));
        assertEquals(0, empty.getCount());

        MainActivity main = loggedIn(server(), "9876543210");
        // A second activity is built before the cancel, so it keeps the statuses it loads now; its
        // list fills asynchronously, hence the wait.
        MainActivity before = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> before.tripList.getAdapter() != null);
        // getChildCount counts only laid-out rows, so 3 here also shows that all three rows fit on
        // screen.
        assertEquals(3, main.tripList.getChildCount());
        assertEquals("Trip Id:T1001", text(main, 0, R.id.bookingId));
        assertEquals("Vehicle No: KA01AB1234", text(main, 0, R.id.txt_vehicleno));
        assertEquals("NotStarted", text(main, 0, R.id.status));
        assertEquals("Logged Out", text(main, 1, R.id.status));
        assertEquals("Cancelled", text(main, 2, R.id.status));
        // Only the NotStarted row offers cancel. The other statuses remove the button entirely
        // (GONE, not INVISIBLE).
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, row(main, 2).findViewById(R.id.btnCancel).getVisibility());

        cancelFirstTrip(main);
        assertEquals("Your Trip has been cancelled successfully!!!", toast());
        // Row 0 now shows the new status and has lost its button, so the list was redrawn after
        // the cancel.
        assertEquals("Cancelled", text(main, 0, R.id.status));
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.btnCancel).getVisibility());

        // A list loaded before the cancel still offers it; the server refuses a trip that is no longer NotStarted.
        cancelFirstTrip(before);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal arrives as an alert that carries the server's text, not as a toast.
        assertTrue(refusal.isShowing());
        assertEquals("Trip T1001 can't be cancelled: it is Cancelled", shadowOf(refusal).getMessage());
    }

    @Test
    public void profileShowsTheLoginAfterACancelAndBackOpensTrips() throws Exception {
        MainActivity main = loggedIn(server(), "9876543210");
        cancelFirstTrip(main); // the cancel reloads the number from the "Login" preferences
        click(main, R.id.btn_profile);
        ProfileActivity profile = opened(main, ProfileActivity.class);
        assertEquals("9876543210", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
        // The password is never shown; it is masked as four asterisks.
        assertEquals("****", ((TextView) profile.findViewById(R.id.profile_password)).getText().toString());
        assertEquals("9876543210", ((TextView) profile.findViewById(R.id.profile_phno)).getText().toString());
        click(profile, R.id.tv_profile);
        opened(profile, MainActivity.class);
    }

    static View row(MainActivity main, int position) {
        // getChildAt counts from the first visible row and gives null for a row that is not laid
        // out, so the findViewById that follows would throw.
        return main.tripList.getChildAt(position);
    }

    static String text(MainActivity main, int position, int id) {
        return ((TextView) row(main, position).findViewById(id)).getText().toString();
    }

    /** Cancel on the first row, Yes, and the server's answer. */
    static void cancelFirstTrip(MainActivity main) throws Exception {
        // performClick returns true only when a click listener ran, so this fails if row 0's
        // button has none.
        assertTrue(row(main, 0).findViewById(R.id.btnCancel).performClick());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the request has finished: the confirm is no longer the latest dialog and no
        // progress dialog is still showing. The wait relies on the cancel opening a new dialog;
        // with none, the latest dialog stays the confirm and the condition never holds.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != confirm && !(latest instanceof ProgressDialog && latest.isShowing());
        });
    }
}
