/*
 * Shows the registration form and opens HomeActivity when its root layout is tapped.
 */
package com.sun.driveschoolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class RegisterActivity extends AppCompatActivity {

    RelativeLayout rlregister;
    EditText usrname,pswd,phno, schoolcode,otp;
    Button reg;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The views are looked up only after setContentView has inflated activity_register; before
        // that, findViewById would return null.
        rlregister = (RelativeLayout)findViewById(R.id.rl_register);
        usrname= (EditText)findViewById(R.id.edt_usrname);
        pswd= (EditText)findViewById(R.id.edt_pswd);
        phno= (EditText)findViewById(R.id.edt_phno);
        schoolcode= (EditText)findViewById(R.id.edt_schoolcode);
        otp= (EditText)findViewById(R.id.edt_otp);
        reg=(Button)findViewById(R.id.btn_register);

        // The listener sits on the whole layout, so a tap anywhere on it starts HomeActivity;
        // finish is never called, so this activity stays on the back stack.
        rlregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(RegisterActivity.this, HomeActivity.class);
                RegisterActivity.this.startActivity(in);


            }
        });

    }

}
