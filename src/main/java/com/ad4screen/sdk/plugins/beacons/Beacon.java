/*
 * Exposes the beacon plugin to the SDK: it reports a fixed plugin version and checks whether the
 * app manifest declares A4SBeaconService by delegating the lookup to Utils.isServiceDeclared.
 */
package com.ad4screen.sdk.plugins.beacons;

import android.content.Context;

import com.ad4screen.sdk.A4SBeaconService;
import com.ad4screen.sdk.plugins.BeaconPlugin;
import com.ad4screen.sdk.plugins.beacons.common.Utils;

/**
 * A4S Plugin for beacons
 */
public class Beacon implements BeaconPlugin
{
    /**
     * Plugin version
     */
    public static final int PLUGIN_VERSION = 3;

    /**
     * Beacon plugin default constructor
     */
    public Beacon()
    {
    }

    @Override
    public int getPluginVersion()
    {
        return PLUGIN_VERSION;
    }

    @Override
    public boolean isBeaconServiceDeclared(Context context)
    {
        // Returns false when the context is null or the package manager lookup throws, for example
        // when the service is absent from the manifest.
        return Utils.isServiceDeclared(
                context,
                A4SBeaconService.class);
    }
}
