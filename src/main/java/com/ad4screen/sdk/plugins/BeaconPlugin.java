package com.ad4screen.sdk.plugins;

import android.content.Context;

/**
 * Beacon plugin: detects the beacons that the app listens for.
 */
public interface BeaconPlugin {

    /**
     * The plugin's own version; Constants holds the version this SDK works with.
     */
    int getPluginVersion();

    boolean isBeaconServiceDeclared(Context context);
}
