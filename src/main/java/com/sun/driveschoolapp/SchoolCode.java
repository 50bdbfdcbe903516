/*
 * Asks for the school code and stores it trimmed in Constants.companyid, which the later login
 * requests depend on. It then replaces itself with LoginActivity.
 */
package com.sun.driveschoolapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class SchoolCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schoolcode);
        final EditText schoolcode = (EditText) findViewById(R.id.edt_schoolcode);

        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns " 1001 " into "1001". An empty field is stored as empty, and the
                // login screen still opens.
                Constants.companyid = schoolcode.getText().toString().trim();
                startActivity(new Intent(SchoolCode.this, LoginActivity.class));
                // Finishing here means Back from the login screen does not come back to this
                // screen.
                finish();
            }
        });
    }
}
