/*
 * Shows a list of trips in rows and lets the user cancel a trip that has not started. getView
 * binds each OrderHistory from the shared data list into a recycled row held by a ViewHolder. The
 * row's cancel button asks for confirmation, then runs CancelAsync. CancelAsync shows a progress
 * dialog, sends the employee and trip codes through the Asyntask helper on a background thread,
 * and handles the reply on the UI thread. A reply holding trips replaces data through readTrips
 * and the list is redrawn; a reply holding a "Response" message is shown in a dialog instead.
 */
package com.sun.driveschoolapp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.driveschoolapp.Constants;
import com.sun.driveschoolapp.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list passed in is kept by reference, not copied. readTrips clears and refills this same
     * object after a cancel, so the caller's list changes too.
     */
    private ArrayList<OrderHistory> data;
    int layoutResourceId;
    /**
     * One helper is shared by every CancelAsync this adapter starts. Its InBackground takes the
     * request address and returns the reply text that onPostExecute parses.
     */
    private Asyntask asyntask;


    public OrderHistoryAdapter(Context context, int layoutResourceId, ArrayList<OrderHistory> data) {
        this.context = context;
        this.data = data;
    asyntask=new Asyntask();
        this.layoutResourceId=layoutResourceId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are only stable while data keeps its order.
        return position;
    }

    /**
     * All rows share one view type: a recycled convertView may have shown another trip, so getView
     * binds every part of the row each time.
     */
    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint({ "InflateParams", "NewApi" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder hold;
        if (convertView == null)
        {
            // The context must be an Activity, because the cast here fails for any other Context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            hold = new ViewHolder();
            hold.tvStatus = (TextView)convertView.findViewById(R.id.status);
            hold.shifttype=(TextView)convertView.findViewById(R.id.shifttype);
            hold.txt_vehicleno=(TextView) convertView.findViewById(R.id.txt_vehicleno);
            hold.btnCancel = (Button)convertView.findViewById(R.id.btnCancel);

            // The holder is stored as the tag, so a recycled row skips the findViewById calls for
            // these four views.
            convertView.setTag(hold);
        } else
        {
            hold = (ViewHolder)convertView.getTag();
        }
// The trip id and date views are not in the holder, so they are looked up again on every call.
TextView bookingid=(TextView)convertView.findViewById(R.id.bookingId);
TextView dateTime=(TextView)convertView.findViewById(R.id.dateTime);

dateTime.setText("Date: "+data.get(position).getDateTime());
            bookingid.setText("Trip Id:"+data.get(position).getBookingId());
            // The cancel button is shown only for "NotStarted". Any status other than the three
            // listed gets no background.
            hold.btnCancel.setVisibility(View.GONE);
            // Both resets are needed because convertView may have last shown a "NotStarted" trip.
            // Without them, a recycled row for a "Cancelled" trip would first keep the yellow
            // background and the visible button before any branch runs.
            hold.tvStatus.setBackground(null);
            // The status comparisons are exact and case-sensitive, so "notstarted" matches none of
            // the three.
            if (data.get(position).getStatus().equals("NotStarted")) {
                hold.btnCancel.setVisibility(View.VISIBLE);
                hold.tvStatus.setBackground(context.getResources().getDrawable(
                        R.drawable.btn_non_corner_yellow));
            } else if (data.get(position).getStatus().equals("Logged Out")) {
                hold.tvStatus.setBackground(context.getResources().getDrawable(
                        R.drawable.btn_non_corner_green));
            } else if (data.get(position).getStatus().equals("Cancelled")) {
                hold.tvStatus.setBackground(context.getResources().getDrawable(
                        R.drawable.btn_non_corner_red));
            }

        hold.tvStatus.setText(data.get(position).getStatus());
        hold.shifttype.setText(data.get(position).shifttype());
        hold.txt_vehicleno.setText("Vehicle No: "+data.get(position).getvehicleno());

        // A new listener replaces the previous one on every bind, so a recycled button always acts
        // on the trip at the current position.
        hold.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Init the dialog
                    AlertDialog.Builder adb=new AlertDialog.Builder(context);

                    // Build the dialog
                    adb.setTitle("Cancel Trip.");//the title
                    adb.setMessage("Are you sure want to cancel Trip?");//the question
                    adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The booking id is read from data when "Yes" is pressed, using the
                            // position captured when this row was bound.
                            new CancelAsync(data.get(position).getBookingId()).execute();
                        }});
                    adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }});
                    adb.show();

                }catch(Exception e)
                {

                }


            }
        });
        notifyDataSetChanged();

        return convertView;
    }

    private class CancelAsync extends AsyncTask<Void, Void, String> {
        ProgressDialog pdialog;
        String TripId;
        private JSONObject orderJObject;

        public CancelAsync(String tripId) {
            TripId = tripId;
            // The dialog is created here because it needs the adapter's context; onPreExecute only
            // configures and shows it.
            pdialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog.setMessage("Cancelling");
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reads the "Login" preferences and stores the saved "MobileNo" into
            // Constants.phoneno, using "NA" when it is absent.
            SharedPreferences sharedPrefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
            Constants.phoneno = sharedPrefs.getString("MobileNo", "NA");

            // The query string is built from the employee code in Constants and the trip code
            // chosen in the dialog.
            String URL = "https://www.service.example/FindMyCabAppV2/SchoolService.asmx/EMSEmpTripCancelNew?EmpCode=" + Constants.EmpLoginCode + "&TripCode=" + TripId;
            // This runs on a background thread, and the returned text becomes onPostExecute's
            // result.
            return asyntask.InBackground(URL);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();

            // An empty reply shows the retry toast and leaves data unchanged.
            if (result.length() > 0)
            {
                try {

                    orderJObject = new JSONObject(result);
                    // getJSONArray throws if "data" is missing, and the outer catch then shows
                    // "Something went wrong".
                    JSONArray jsonArray = orderJObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        try {
                            // If the reply holds trips, data is refilled and the success toast
                            // shows. Otherwise, if the array contains "Response", the first
                            // object's message is shown. Any other content shows nothing.
                            if (readTrips(jsonArray, data)) {
                                Toast.makeText(context, "Your Trip has been cancelled successfully!!!", Toast.LENGTH_LONG).show();
                            } else if(jsonArray.toString().contains("Response")){

                                showDialog(jsonArray.getJSONObject(0).getString("Response"));
                            }
                        } catch (Exception e) {

                        }
                    }

                    // The redraw runs whether or not data was refilled, and also for an empty
                    // "data" array.
                    notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(context, "Please try again!!!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills data from a trip reply's "data" array, when it holds trips (any "TripCode" in the
     * serialized array); returns false, leaving data alone, for a reply with a "Response" message
     * instead. The list is cleared before parsing, so if a row fails to parse, only the rows added
     * before it remain.
     */
    public static boolean readTrips(JSONArray jsonArray, ArrayList<OrderHistory> data) throws JSONException {
        // The test runs on the serialized text. For example, [{"Response":"..."}] returns false
        // here, while an array whose objects carry "TripCode" is parsed.
        if (!jsonArray.toString().contains("TripCode")) {
            return false;
        }
        data.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each object must have all seven keys: TripCode, StartAddress, EndAddress, Date,
            // Status, ShiftType and VehicleNo, mapped in the constructor's order. A missing key
            // makes getString throw JSONException, which is passed to the caller.
            data.add(new OrderHistory(jsonArray.getJSONObject(i)
                    .getString("TripCode"), jsonArray
                    .getJSONObject(i)
                    .getString("StartAddress"), jsonArray
                    .getJSONObject(i)
                    .getString("EndAddress"),
                    jsonArray.getJSONObject(i).getString("Date")

                    , jsonArray.getJSONObject(i)
                    .getString("Status"),jsonArray.getJSONObject(i)
                    .getString("ShiftType"), jsonArray
                    .getJSONObject(i)
                    .getString("VehicleNo")));

        }
        return true;
    }

    /**
     * Caches the views found once per inflated row and is reused through the row's tag.
     */
    class ViewHolder
    {
        TextView tvStatus, shifttype;

        Button btnCancel;

        TextView txt_vehicleno;
    }


    /**
     * Shows the server's message as it is, with an "Ok" button that only dismisses the dialog.
     */
    private void showDialog(String Response) {

        final AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setTitle("Cancellation");
        ad.setMessage(Response);

        ad.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });

        ad.show();
    }
}
