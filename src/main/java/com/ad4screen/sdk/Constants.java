package com.ad4screen.sdk;

/**
 * Constants shared by the SDK's parts.
 */
public final class Constants {

    /**
     * Version of the beacon plugin that this SDK works with; A4SBeaconService sends it with each broadcast.
     */
    private static final int PLUGIN_BEACON_VERSION = 3;

    private Constants() {
    }

    /**
     * Lets other classes read the version while the constant stays private.
     */
    public static int getPluginBeaconVersion() {
        return PLUGIN_BEACON_VERSION;
    }
}
