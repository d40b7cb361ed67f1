package com.ad4screen.sdk.plugins;

import android.content.Context;

/**
 * Push plugin for Firebase Cloud Messaging: gets and deletes the push token.
 */
public interface FCMPlugin {

    void initFirebase(Context context, String appId, String senderId);

    int getPluginVersion();

    /**
     * @return the push token for this sender ID, or null when none could be had
     */
    String register(Context context, String senderId);

    /**
     * Takes no Context, unlike register; only the sender ID selects the token to delete.
     */
    void unregister(String senderId);
}
