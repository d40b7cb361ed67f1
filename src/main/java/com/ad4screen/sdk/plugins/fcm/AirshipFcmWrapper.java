/*
 * Forwards Firebase token refreshes and incoming messages unchanged to Airship's Firebase
 * integration, passing the caller's context through and keeping no state of its own.
 */
package com.ad4screen.sdk.plugins.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

/**
 * Wrapper around Airship classes
 */
class AirshipFcmWrapper {

    /**
     * Takes no token argument, so Airship's integration receives only the context.
     */
    static void processNewToken(final Context context) {
        AirshipFirebaseIntegration.processNewToken(context);
    }

    static void processMessageSync(final Context context, final RemoteMessage remoteMessage) {
        AirshipFirebaseIntegration.processMessageSync(context, remoteMessage);
    }
}
