/*
 * Opens an editor on the private "Login" preferences in onCreate, so subclasses can write through
 * it only after calling super.onCreate.
 */
package com.sun.driveschoolapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class BaseActivity extends Activity {

    // Editor of the "Login" preferences.
    protected SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = getSharedPreferences("Login", MODE_PRIVATE).edit();
    }
}
