/*
 * Lists the logged-in employee's trips. onCreate wires the profile button, then requests the trip
 * history for Constants.EmpLoginCode through RequestManager and fills the list when the answer
 * arrives. OrderHistoryAdapter.readTrips parses the "data" array into trips and decides whether
 * there is anything to show. The handler parses the response whatever the success flag says, so a
 * body that is not the expected JSON ends in the generic toast.
 */
package com.sun.driveschoolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sun.driveschoolapp.utils.OrderHistory;
import com.sun.driveschoolapp.utils.OrderHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The screen every login opens: the employee's trips, and a way to the profile.
 */
public class MainActivity extends AppCompatActivity {

    ListView tripList;
    /**
     * readTrips fills this list before it is handed to the adapter. The tests treat the list
     * gaining an adapter as the sign that the trips have loaded.
     */
    ArrayList<OrderHistory> trips = new ArrayList<OrderHistory>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tripList = (ListView) findViewById(R.id.list_trips);

        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            }
        });

        String webAction = "https://www.service.example/FindMyCabAppV2/SchoolService.asmx/EMSEmpTripHistory?EmpCode=" + Constants.EmpLoginCode;
        new RequestManager().sendRequestAsync(webAction, 3, true, "Loading trips..", this, new RequestManager.RequestHandler() {
            @Override
            public void onComplete(boolean success, String response) {
                try {
                    JSONArray array = new JSONObject(response).getJSONArray("data");
                    // When readTrips returns true, the adapter shows each trip with the row_trip
                    // layout.
                    if (OrderHistoryAdapter.readTrips(array, trips)) {
                        tripList.setAdapter(new OrderHistoryAdapter(MainActivity.this, R.layout.row_trip, trips));
                    } else {
                        // Reached when readTrips returns false. The server's explanation is read
                        // from element 0's "Response" field, and an empty array throws into the
                        // catch below.
                        Toast.makeText(getApplicationContext(), array.getJSONObject(0).getString("Response"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
