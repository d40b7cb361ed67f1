/*
 * Schedules a one-shot alarm at an exact time with AlarmManager.setExact, available from KitKat;
 * the type argument picks the clock and whether the device wakes.
 */
package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class API19
{
    public static void setAlarm(Context context, int type, long triggerAtMillis, PendingIntent operation)
    {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setExact(type, triggerAtMillis, operation);
    }
}
