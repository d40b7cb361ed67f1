/*
 * Stand-in for Firebase's RemoteMessage (the Firebase versions served are not the ones this SDK was written for):
 * reads a message from the extras of the intent that delivers it. "from" is the sender, keys under "gcm.notification."
 * are the notification part, keys under "google." and "gcm." are the push service's own; the rest is the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            // Unlike Firebase, collapse_key and message_type stay in the data here.
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                return new Notification(mBundle.getString("gcm.notification.body"));
            }
        }
        return null;
    }

    public static class Notification {

        private final String mBody;

        private Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
