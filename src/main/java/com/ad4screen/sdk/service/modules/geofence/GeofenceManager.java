package com.ad4screen.sdk.service.modules.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.service.modules.inapp.GeoUtils;
import com.ad4screen.sdk.systems.LocationSystem;

import java.util.List;

/**
 * Keeps the stored geofences up to date with the device's location, and hands geofence messages on to the app.
 */
public class GeofenceManager {

    private final Context mContext;

    public GeofenceManager(Context context) {
        mContext = context;
    }

    /**
     * Recomputes each stored geofence's distance from the last known location and saves it. The geofence job
     * forces this refresh when the device leaves the LIMIT geofence; the stored geofences are recomputed whatever
     * the flags say.
     */
    public void refreshGeofences(boolean force, boolean reload) {
        Location location = LocationSystem.getInstance(mContext).getLastLocation();
        // Without a location, no distance can be computed, so the stored geofences keep their
        // previous distances.
        if (location == null) {
            Log.debug("GeofenceManager|No known location, geofences are not refreshed");
            return;
        }
        A4SGeofenceResolver resolver = new A4SGeofenceResolver(mContext);
        List<Geofence> geofences = resolver.getGeofences();
        // Every stored geofence is recomputed, not only those near the device.
        for (Geofence geofence : geofences) {
            geofence.setDistance(GeoUtils.distanceTo(location, geofence));
        }
        // All geofences are written back in one update after the loop.
        resolver.updateGeofences(geofences);
        Log.debug("GeofenceManager|Refreshed " + geofences.size() + " geofence(s)");
    }

    /**
     * Sends the geofence message to the app, as A4SBeaconService sends beacon transitions.
     */
    public void handleGeofenceMessage(Bundle message) {
        Intent intent = new Intent("com.ad4screen.sdk.intent.action.TRIGGER");
        intent.addCategory("com.ad4screen.sdk.intent.category.GEOFENCE_NOTIFICATIONS");
        // The explicit package keeps the broadcast inside this app.
        intent.setPackage(mContext.getPackageName());
        // The message's keys become top-level extras, so receivers read "ids" and "transition"
        // directly from the intent.
        intent.putExtras(message);
        // Only receivers holding the app's A4S_SEND permission get the broadcast.
        mContext.sendBroadcast(intent, mContext.getPackageName() + ".permission.A4S_SEND");
    }
}
