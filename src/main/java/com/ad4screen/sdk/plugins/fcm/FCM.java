/*
 * Gets and deletes Firebase Cloud Messaging tokens for a sender ID, through either the default
 * Firebase app or a separate app named "ACCENGAGE" built from an app ID and sender ID.
 * initFirebase creates that named app; until it succeeds, mAccengageFirebaseApp stays null and
 * register and unregister go through the default app. Once the named app exists, both methods
 * reject any sender ID other than the one it was built with. mSenderId and mAccengageFirebaseApp
 * are the only state the methods share.
 */
package com.ad4screen.sdk.plugins.fcm;

import android.content.Context;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.FCMPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * FCM plugin implementation.
 */
public class FCM implements FCMPlugin {

    private static final int PLUGIN_VERSION = 1;
    /**
     * Debug identifier.
     */
    private static final String TAG = "FCMPlugin";

    /**
     * Scope paired with the sender ID in every getToken and deleteToken call.
     */
    private static final String INSTANCE_ID_SCOPE_FCM = "FCM";

    /**
     * Set only just before mAccengageFirebaseApp, so it is non-null whenever that app is, which
     * the equals checks in register and unregister rely on.
     */
    private String mSenderId;
    /**
     * FCM app to be used to get token.
     * <p/>
     * if 'null' it uses default app.
     * Otherwise: it uses app made of app ID + sender ID
     */
    private FirebaseApp mAccengageFirebaseApp;


    @Override
    public void initFirebase(final Context context, final String appId, final String senderId) {
        if (appId == null || appId.isEmpty()) {
            Log.error(TAG + "appId is not set");
            return;
        }
        if (senderId == null || senderId.isEmpty()) {
            Log.error(TAG + "senderId is not set, default Firebase app will be used");
            return;
        }
        // A second call keeps the first app, since initializing another FirebaseApp under the same
        // name would throw.
        if (mAccengageFirebaseApp != null) {
            Log.error(TAG + "Accengage Firebase app is already existed");
            return;
        }
        mSenderId = senderId;

        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setGcmSenderId(senderId);

        FirebaseOptions firebaseOptions = builder.build();

        // The fixed name keeps this app separate from the default app, which the null branches
        // below still use.
        mAccengageFirebaseApp = FirebaseApp.initializeApp(context, firebaseOptions, "ACCENGAGE");

        Log.debug(TAG + "|FirebaseApp instance " + mAccengageFirebaseApp + " for senderId=" + senderId);
    }

    @Override
    public int getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public String register(final Context context, final String senderId) {
        // With the named app present, a different senderId (including null) returns null after
        // logging, with no token request.
        if (mAccengageFirebaseApp != null && !mSenderId.equals(senderId)) {
            Log.error(TAG + "|register|wrong senderId=" + senderId + "is passed, wanted " + mSenderId);
            return null;
        }

        // Stays null when getToken throws IOException, so callers get null both for a mismatch and
        // for a failed request.
        String token = null;
        try {
            if (mAccengageFirebaseApp == null) {
                token = FirebaseInstanceId.getInstance().getToken(senderId, INSTANCE_ID_SCOPE_FCM);
            } else {
                token = FirebaseInstanceId.getInstance(mAccengageFirebaseApp).getToken(senderId, INSTANCE_ID_SCOPE_FCM);
            }
            Log.debug(TAG + "|register for senderId='" + senderId + "', token " + token);
        } catch (IOException e) {
            Log.error(TAG + "|Error occurred while getting token for senderId=" + senderId + ", error: " + e);
        }
        return token;
    }

    @Override
    public void unregister(String senderId) {
        // Same sender check as register; a mismatch only logs and returns, and an IOException from
        // deleteToken is only logged, so callers cannot tell whether deletion happened.
        if (mAccengageFirebaseApp != null && !mSenderId.equals(senderId)) {
            Log.error(TAG + "|unregister|wrong senderId=" + senderId + "is passed, wanted " + mSenderId);
            return;
        }

        try {
            if (mAccengageFirebaseApp == null) {
                FirebaseInstanceId.getInstance().deleteToken(senderId, INSTANCE_ID_SCOPE_FCM);
            } else {
                FirebaseInstanceId.getInstance(mAccengageFirebaseApp).deleteToken(senderId, INSTANCE_ID_SCOPE_FCM);
            }
        } catch (IOException e) {
            Log.error(TAG + "|Error occurred while deleting token for senderId='" + senderId + "', error" + e);
        }
    }
}
