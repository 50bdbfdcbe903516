/*
 * Schedules FmcService to be started by a wall-clock wakeup alarm, first one interval after
 * SetAlarm runs and then again every interval.
 */
package com.sun.driveschoolapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms FmcService: a repeating alarm starts it again, so polling resumes after the system kills it.
 */
public class Alarm {
    /**
     * 300000 ms, used both as the delay before the first start and as the repeat period.
     */
    private static final long INTERVAL = 5 * 60 * 1000; // 5 Mins

    public void SetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, FmcService.class), 0);
        // Each call uses the same service intent and request code 0, so AlarmManager replaces the
        // earlier alarm instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, pendingIntent);
    }
}
