/*
 * Handles queued geofence events by rebuilding the triggering Location from a JSON string in the
 * payload and storing it as the last known location. It then updates the matching stored geofences
 * through the resolver, setting detection count, device position, distance, time and last
 * transition. The location and geofence handlers are notified afterwards. Exiting the special
 * "LIMIT" id triggers a geofence refresh instead of a record update. The a4sContext field is
 * assigned at the start of each onHandleWork, and handleGeofences reads it, so handleGeofences
 * must run only after that assignment.
 */
package com.ad4screen.sdk.jobs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.service.modules.inapp.GeoUtils;
import com.ad4screen.sdk.systems.LocationSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process Geofence JobIntentService
 *
 */
public class GeofenceMessageJobIntentService extends JobIntentService
{
    private static final String logTag = GeofenceMessageJobIntentService.class.getSimpleName();
    /**
     * Reassigned for every work item in onHandleWork; handleGeofences dereferences it without a
     * null check.
     */
    private A4SService.A4SContext a4sContext;

    /**
     * Enqueue geofence work in JobIntentService
     *
     * @param context : application context
     * @param work    : intent passed during geofence enqueuing
     */
    public static void enqueueGeofenceMessage(final Context context, final Intent work)
    {
        // Job id 2907 must stay the same for this class on every enqueue and differ from the alarm
        // service's 2906.
        JobIntentService.enqueueWork(context, GeofenceMessageJobIntentService.class, 2907, work);
    }

    /*
     * Examine transition and enqueue the appropriate request to the resolver (update detectedTime, detectedCount lat, lon, distance)
     */
    private void handleGeofences(final Bundle geofenceBundle, final Location location)
    {
        // The bundle passed in is the outer "geofenceMessageExtras" bundle, not the nested
        // payload, so "ids" and "transition" come from there. A missing "transition" reads as 0,
        // and a missing "ids" array skips all updates and the refresh.
        String[] extraIDs = geofenceBundle.getStringArray("ids");
        int geofenceTransition = geofenceBundle.getInt("transition");
        if (extraIDs != null)
        {
            // A single timestamp is shared by every geofence updated for this event.
            final Date updateDate = Clock.getInstance().now();
            List<Geofence> geofencesToUpdate = new ArrayList<Geofence>(extraIDs.length);
            final A4SGeofenceResolver geofenceResolver = new A4SGeofenceResolver(a4sContext.getContext());
            // The list view is kept so that the "LIMIT" check after the loop can use contains.
            List<String> ids = Arrays.asList(extraIDs);
            for (String id : ids)
            {
                // "LIMIT" is never looked up or written; it only matters for the refresh check
                // after the loop.
                if (id.equals("LIMIT"))
                {
                    //Ignore limit geofence
                    continue;
                }
                Log.debug(logTag + "|handleGeofences id=" + id);
                Geofence geofence = geofenceResolver.getGeofenceByClientId(id);
                if (geofence == null)
                {
                    //The onReceive may have been called before the geofences are added to DB
                    //This geofence will be handled on next update -> do nothing
                    Log.info(logTag + "|handleGeofences geofence(" + id + ") is not yet in DB, ignore it");
                    continue;
                }

                // The distance runs from the triggering location to the stored geofence and is
                // saved with the record below.
                double distance = GeoUtils.distanceTo(location, geofence);

                Log.debug(logTag + "|handleGeofences geofence(" + id + ") distance: " + String.format("%.02f",
                        distance) + ", lat: " + location.getLatitude() + ", long: " + location.getLongitude());
                // Each event adds one to the stored count; for example, a count of 3 becomes 4 no
                // matter which transition occurred.
                geofence.setDetectedCount(geofence.getDetectedCount() + 1);
                geofence.setDeviceLatitude(location.getLatitude());
                geofence.setDeviceLongitude(location.getLongitude());
                geofence.setDistance(distance);
                geofence.setDetectedTime(updateDate);

                // A transition value that is neither enter nor exit still updates count, position,
                // distance and time, but leaves the last transition unchanged.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                {
                    geofence.setLastTransition("enter");
                }
                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {
                    geofence.setLastTransition("exit");
                }
                geofencesToUpdate.add(geofence);
            }

            // All changed geofences are written in one call, which also runs with an empty list
            // when the ids were only "LIMIT" or unknown ones.
            geofenceResolver.updateGeofences(geofencesToUpdate);
            Log.debug(logTag + "|handleGeofences updated geofences: " + geofencesToUpdate.size());

            // For example, an exit event with ids ["LIMIT"] updates nothing but calls
            // refreshGeofences(true, false), while an enter event on "LIMIT" does neither.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && ids.contains("LIMIT"))
            {
                Log.info(logTag + "|LIMIT geofence has been reached, recalculate nearest geofences");
                a4sContext.getGeofenceManager().refreshGeofences(true, false);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.debug(logTag + "|onCreate JobIntent");
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent)
    {
        a4sContext = A4SService.getA4SContext();

        //Check Context
        if (a4sContext == null)
        {
            Log.error(logTag + "|A4SContext is null. Cancelling job");
            return;
        }

        //Check if this is a GeofenceEvent intent
        Bundle extras = intent.getBundleExtra("geofenceMessageExtras");
        Bundle geofenceBundle = extras.getBundle("com.ad4screen.sdk.extra.GEOFENCE_PAYLOAD");
        // Without the nested payload, nothing is stored, updated or notified.
        if (geofenceBundle == null)
        {
            Log.warn(logTag + "|Geofence bundle is null. Cannot process geofence message");
            Log.debug(logTag + "|finishing");
            return;
        }

        //Only process location and geofence when triggeringLocation is available
        if (geofenceBundle.containsKey("triggeringLocation"))
        {
            //Create new location with JSON object contained in bundle
            JSONObject jsonObject;
            // The work item is processed only when the payload holds "triggeringLocation";
            // otherwise it ends without logging.
            try
            {
                jsonObject = new JSONObject(geofenceBundle.getString("triggeringLocation"));
                // The provider starts as "fused" and is overwritten only if the JSON names one.
                // Each field is copied only when present and non-null, so missing fields keep the
                // Location defaults.
                Location location = new Location("fused");

                if (!jsonObject.isNull("provider"))
                {
                    location.setProvider(jsonObject.getString("provider"));
                }
                if (!jsonObject.isNull("latitude"))
                {
                    location.setLatitude(jsonObject.getDouble("latitude"));
                }
                if (!jsonObject.isNull("longitude"))
                {
                    location.setLongitude(jsonObject.getDouble("longitude"));
                }
                if (!jsonObject.isNull("altitude"))
                {
                    location.setAltitude(jsonObject.getDouble("altitude"));
                }
                if (!jsonObject.isNull("accuracy"))
                {
                    location.setAccuracy((float) jsonObject.getDouble("accuracy"));
                }
                if (!jsonObject.isNull("bearing"))
                {
                    location.setBearing((float) jsonObject.getDouble("bearing"));
                }
                if (!jsonObject.isNull("speed"))
                {
                    location.setSpeed((float) jsonObject.getDouble("speed"));
                }
                if (!jsonObject.isNull("time"))
                {
                    location.setTime(jsonObject.getLong("time"));
                }

                //Store the triggering location
                LocationSystem.getInstance(a4sContext.getContext()).setLastLocation(location);

                //Geofence handling
                handleGeofences(extras, location);

                //Notify location change and geofence message
                a4sContext.getLocationHandler().onLocationChanged(location);
                // The steps run in a fixed order: the last location is stored, the geofences are
                // updated, the location handler is notified, and the geofence handler receives the
                // outer extras.
                a4sContext.getGeofenceHandler().handleGeofenceMessage(extras);

                Log.debug(logTag + "|Job is done");
            }
            catch (JSONException e)
            {
                // Every JSON read happens before the location is stored, so a parse or type error
                // leaves nothing stored, updated or notified.
                Log.error(logTag + "|Error while parsing triggeringLocation information, aborting...");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.debug(logTag + "|onDestroy JobIntent");
    }
}
