/*
 * Shows a read-only profile. The username field gets the login number from Constants.phoneno, the
 * phone field gets Constants.employeeMobilenumber, and the password is masked with one star per
 * stored unit of length. The back label starts MainActivity.
 */
package com.sun.driveschoolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sun.driveschoolapp.utils.SharedPref;

public class ProfileActivity extends AppCompatActivity {
    TextView back;
    TextInputEditText Username, Password, Phno;
    SharedPref sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        sharedPref = new SharedPref(this);

        Username = findViewById(R.id.profile_username);
        Password = findViewById(R.id.profile_password);
        Phno = findViewById(R.id.profile_phno);
        back = findViewById(R.id.tv_profile);

        // Turning off click and focus on all three fields means they display the values but can't
        // be edited.
        Username.setClickable(false);
        Username.setFocusable(false);
        Password.setClickable(false);
        Password.setFocusable(false);
        Phno.setClickable(false);
        Phno.setFocusable(false);

        Username.setText(Constants.phoneno);
        // "****" is a placeholder that stays if setPasswordlength can't read a length.
        Password.setText("****");
        Phno.setText(Constants.employeeMobilenumber);

        setPasswordlength();


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new MainActivity is started while this activity stays on the back stack.
                Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Builds one '*' for each unit of the stored length, e.g. "6" becomes "******". A missing or
     * non-numeric value throws and is caught here, and the "****" set before stays.
     */
    private void setPasswordlength() {
        try {
            int len = Integer.parseInt(sharedPref.getString(Constants.USER_PASSWORD_LENGTH));
            String sample = "";
            for (int i = 0; i < len; i++) {
                sample += "*";
            }
            Password.setText(sample);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
