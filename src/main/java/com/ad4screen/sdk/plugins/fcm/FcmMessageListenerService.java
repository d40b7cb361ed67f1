/*
 * Receives FCM messages and passes only data messages on: their key/value map becomes a Bundle
 * posted to a Handler on the main looper. That handler gives the bundle to the SDK when the SDK
 * recognizes it as its own push, and otherwise only logs it. Notification-only messages are logged
 * and not handled further.
 */
package com.ad4screen.sdk.plugins.fcm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ad4screen.sdk.A4S;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The Accengage FCM service to handle incoming push notification
 */
public class FcmMessageListenerService extends FirebaseMessagingService {

    /**
     * Debug identifier.
     */
    private static final String TAG = "FcmMessageListenerSrv";

    /**
     * Called when message is received.
     *
     * @param remoteMessage the object representing the message sent from firebase cloud messaging service.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived from " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // A message carrying both data and a notification takes this branch, because only the data
        // map is checked.
        if (!data.isEmpty()) {
            // Data messages
            final Message msg = mHandler.obtainMessage();
            // The bundle travels as the Message data, and handleMessage reads it back with
            // getData.
            msg.setData(A4S.getPushBundleFromMap(data));
            msg.sendToTarget();
        } else {

            // Notification message
            String message = "null";
            if (remoteMessage.getNotification() != null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                message = notification.getBody();
            }
            com.ad4screen.sdk.Log.debug(TAG + "|Notification message: body=" + message);
        }
    }

    /**
     * Bound to the main looper so the SDK calls run on the main thread rather than on the thread
     * that called onMessageReceived.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            A4S a4s = A4S.get(FcmMessageListenerService.this.getApplicationContext());
            Bundle pushBundle = msg.getData();

            if (a4s.isAccengagePush(pushBundle)) {
                a4s.handlePushMessage(pushBundle);
            } else {
                Log.d(TAG, "onMessageReceived non Accengage message " + pushBundle.toString());
            }
        }
    };
}
