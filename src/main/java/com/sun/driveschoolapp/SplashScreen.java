/*
 * Sets no layout. onCreate starts SchoolCode and finishes at once, and HomeActivity inherits
 * exactly this behaviour.
 */
package com.sun.driveschoolapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the school code screen.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SchoolCode.class));
        finish();
    }
}
