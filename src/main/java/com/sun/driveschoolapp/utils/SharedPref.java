/*
 * Wraps one private preferences file. Each write is committed synchronously before the method
 * returns, and absent keys read as "" or 0.
 */
package com.sun.driveschoolapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, in one preferences file.
 */
public class SharedPref {
    private static final String PREFS_NAME = "SchoolAppPref";
    private SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // Each put opens its own editor and blocks until commit finishes, so two puts are two
        // separate disk writes.
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        // A missing key and a stored empty string read the same.
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        // A missing key and a stored 0 read the same.
        return preferences.getInt(key, 0);
    }
}
