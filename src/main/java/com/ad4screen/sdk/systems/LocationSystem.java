/*
 * Process-wide holder of the latest location: as a listener it records each update delivered to
 * it, and modules read it back through getLastLocation.
 */
package com.ad4screen.sdk.systems;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps the device's last known location for the SDK's modules; it is the SDK's location handler.
 */
public final class LocationSystem implements LocationListener {

    private static LocationSystem sInstance;

    /**
     * Volatile so a location written on the listener's thread is seen by readers on other threads;
     * null until the first update.
     */
    private volatile Location mLastLocation;

    private LocationSystem() {
    }

    public static synchronized LocationSystem getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationSystem();
        }
        return sInstance;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void setLastLocation(Location location) {
        mLastLocation = location;
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location);
    }
}
