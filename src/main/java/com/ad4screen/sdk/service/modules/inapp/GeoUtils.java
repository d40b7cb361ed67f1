package com.ad4screen.sdk.service.modules.inapp;

import android.location.Location;

import com.ad4screen.sdk.plugins.model.Geofence;

/**
 * Geographic helpers.
 */
public final class GeoUtils {

    private GeoUtils() {
    }

    /**
     * @return distance in meters from the location to the geofence's center
     */
    public static double distanceTo(Location location, Geofence geofence) {
        // distanceBetween puts the distance in results[0], so one element is enough. From
        // 48.8584,2.2945 to 48.8606,2.3376 it gives about 3160 m.
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(),
                geofence.getLongitude(), results);
        return results[0];
    }
}
