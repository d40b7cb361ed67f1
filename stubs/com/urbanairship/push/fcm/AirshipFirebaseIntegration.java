/*
 * Stand-in for Airship's AirshipFirebaseIntegration (urbanairship-fcm is not served): it keeps what it was handed.
 */
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class AirshipFirebaseIntegration {

    public static Context tokenRefreshContext;
    public static RemoteMessage message;

    public static void processNewToken(Context context) {
        tokenRefreshContext = context;
    }

    public static void processMessageSync(Context context, RemoteMessage remoteMessage) {
        message = remoteMessage;
    }
}
