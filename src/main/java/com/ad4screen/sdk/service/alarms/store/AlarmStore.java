package com.ad4screen.sdk.service.alarms.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local notifications that alarms show, by alarm id: each one a JSON object holding the data of a push message.
 */
public class AlarmStore {

    public static final String PREFERENCES = "com.ad4screen.sdk.alarms";

    private final SharedPreferences mPreferences;

    private AlarmStore(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new store over the same preferences file, so every instance sees the same
     * alarms.
     */
    public static AlarmStore getInstance(A4SService.A4SContext a4sContext) {
        return new AlarmStore(a4sContext.getContext());
    }

    /**
     * @return the data of the alarm's local notification, or null when the alarm is unknown
     */
    public Bundle getAlarm(String alarmId) {
        // The alarm id is the preferences key, and its value is the notification's JSON object.
        String json = mPreferences.getString(alarmId, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> data = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString coerces numbers and booleans to their string form, so every value in
                // the map is a string.
                data.put(key, object.getString(key));
            }
            return A4S.getPushBundleFromMap(data);
        } catch (JSONException e) {
            Log.error("AlarmStore|Cannot read alarm " + alarmId, e);
            return null;
        }
    }

    public void removeAlarm(String alarmId) {
        // commit writes synchronously, so the alarm is gone from disk when this returns.
        mPreferences.edit().remove(alarmId).commit();
    }
}
