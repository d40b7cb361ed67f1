/*
 * Drives the FCM plugin against Firebase: tokens per app and sender, token refresh through
 * RefreshTokenService, message delivery through FcmMessageListenerService, and the hand-off to
 * Airship. The FirebaseInstanceId used here keeps one token per sender and scope until it is
 * deleted and throws for an empty or null sender, which makes repeated, renewed and refused
 * registrations predictable.
 */
package com.ad4screen.sdk.plugins.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.RefreshTokenService;
import com.ad4screen.sdk.SdkTest;
import com.ad4screen.sdk.plugins.FCMPlugin;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTest {

    private static final String APP_ID = "1:1234567890:android:0123456789abcdef";
    private static final String SENDER_ID = "1234567890";

    @Test
    public void registerKeepsTheDedicatedAppsTokenUntilUnregistered() {
        FCMPlugin fcm = new FCM();
        fcm.initFirebase(context(), APP_ID, SENDER_ID);

        String token = fcm.register(context(), SENDER_ID);
        assertNotNull(token);
        // Registering again returns the kept token, not a new one.
        assertEquals(token, fcm.register(context(), SENDER_ID));
        // With an app id set, a sender other than the one given to initFirebase gets no token, and
        // unregistering that sender leaves the real token in place.
        assertNull(fcm.register(context(), "999"));
        fcm.unregister("999");
        assertEquals(token, fcm.register(context(), SENDER_ID));

        fcm.unregister(SENDER_ID);
        // Unregistering the configured sender deletes its token, so the next register is issued a
        // new one.
        String renewed = fcm.register(context(), SENDER_ID);
        assertNotNull(renewed);
        assertNotEquals(token, renewed);
    }

    @Test
    public void withoutAppIdTheDefaultAppServesAnySender() throws Exception {
        FCMPlugin fcm = new FCM();
        fcm.initFirebase(context(), null, SENDER_ID);

        // With no app id, register goes to the default app's instance, which already holds the
        // token issued here for "999" under the "FCM" scope, so both sides are the same string.
        assertEquals(FirebaseInstanceId.getInstance().getToken("999", "FCM"), fcm.register(context(), "999"));
        // An empty sender makes getToken throw IOException, and register answers null.
        assertNull(fcm.register(context(), ""));
    }

    private static void refreshToken(String senderId) {
        Bundle metaData = new Bundle();
        metaData.putString(A4S.META_SENDER_ID, senderId);
        metaData.putString(A4S.META_FIREBASE_APP_ID, APP_ID);
        // The sender id and Firebase app id are put in the application's manifest metadata before
        // the service starts, the only input that differs between the two refresh tests.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.metaData = metaData;
        Robolectric.buildService(RefreshTokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tokenRefreshKeepsTheNewToken() throws Exception {
        refreshToken(SENDER_ID);

        SharedPreferences preferences = context().getSharedPreferences(A4S.PREFERENCES, Context.MODE_PRIVATE);
        // The token may be saved after startCommand returns; waitUntil polls every 25 ms, up to
        // 400 times, before failing.
        waitUntil(() -> preferences.contains(A4S.KEY_PUSH_TOKEN));
    }

    @Test
    public void tokenRefreshWithoutSenderIdKeepsNothing() {
        refreshToken(null);

        assertFalse(context().getSharedPreferences(A4S.PREFERENCES, Context.MODE_PRIVATE).contains(A4S.KEY_PUSH_TOKEN));
    }

    private static void deliver(String... extras) {
        // Every delivered message comes from the configured sender; the extras are read as key,
        // value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", SENDER_ID);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(FcmMessageListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdkPushIsShownAndOtherMessagesAreNot() {
        deliver(A4S.KEY_PUSH_ID, "42", A4S.KEY_PUSH_TITLE, "Sale", A4S.KEY_PUSH_TEXT, "50% off today");
        // Only the first message carries the SDK's push id; this data message and the
        // notification-only one after it must both stay unshown.
        deliver("campaign", "not the SDK's");
        deliver("gcm.notification.body", "notification only");

        List<Notification> shown = shadowOf((NotificationManager) context().getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Sale", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void wrapperHandsTokenRefreshAndMessageToAirship() {
        RemoteMessage message = new RemoteMessage(new Bundle());

        AirshipFcmWrapper.processNewToken(context());
        AirshipFcmWrapper.processMessageSync(context(), message);

        // The Airship integration's static fields record what it was handed; assertSame checks
        // that the very same context and message objects got through.
        assertSame(context(), AirshipFirebaseIntegration.tokenRefreshContext);
        assertSame(message, AirshipFirebaseIntegration.message);
    }
}
