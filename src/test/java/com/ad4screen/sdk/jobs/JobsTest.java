/*
 * Runs the SDK's two job services, alarms and geofence messages, through JobHost the way the
 * system would, then checks what each job leaves behind: posted notifications, the alarm store,
 * stored geofences, the last location and broadcasts. Each job is enqueued with its Intent and
 * then run by id with JobHost.run, which waits until the service has completed all its work. Work
 * that reaches the SDK service's background thread is waited for separately with drain.
 */
package com.ad4screen.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.SdkTest;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.service.alarms.store.AlarmStore;
import com.ad4screen.sdk.systems.LocationSystem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = JobHost.class)
public class JobsTest extends SdkTest {

    private static final String LOCATION = "{\"provider\":\"gps\",\"latitude\":48.8584,\"longitude\":2.2945,"
            + "\"accuracy\":12.5,\"time\":1700000000000}";

    /**
     * Alarms waiting to fire, kept as JSON strings keyed by alarm id, which is how the tests below
     * write them.
     */
    private static SharedPreferences alarms() {
        return context().getSharedPreferences(AlarmStore.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static void runAlarm(String alarmId) throws Exception {
        AlarmJobIntentService.enqueueAlarm(context(), new Intent().putExtra("alarmId", alarmId));
        // JobHost.run removes the job registered under this id and sizes its latch by the queued
        // work, so the id must match the one enqueueAlarm enqueues under; with no such job the
        // work queue is null and run fails.
        JobHost.run(2906);
    }

    @Test
    public void alarmShowsItsLocalNotificationAndIsRemoved() throws Exception {
        // The SDK service has to be running before the job, since the second test shows that
        // without it the alarm is left alone.
        A4SService.A4SContext a4sContext = startSdk();
        alarms().edit().putString("7", "{\"" + A4S.KEY_PUSH_ID + "\":\"local-7\",\"" + A4S.KEY_PUSH_TITLE
                + "\":\"Reminder\",\"" + A4S.KEY_PUSH_TEXT + "\":\"Your cart is waiting\"}").commit();

        runAlarm("7");
        // Draining the service's background thread before asserting covers a notification posted
        // from there rather than by the job itself.
        drain(a4sContext);

        assertEquals(1, notifications().size());
        assertEquals("Reminder", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cart is waiting", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(alarms().contains("7"));
    }

    @Test
    public void alarmJobIsDroppedWithoutTheSdkServiceAndUnknownAlarmsShowNothing() throws Exception {
        alarms().edit().putString("7", "{\"" + A4S.KEY_PUSH_ID + "\":\"local-7\"}").commit();
        runAlarm("7");
        // With no SDK service started, the job ends without touching the store, so alarm 7 is
        // still there.
        assertTrue(alarms().contains("7"));

        A4SService.A4SContext a4sContext = startSdk();
        // Alarm 8 has no stored entry: nothing is shown, and the unrelated alarm 7 stays.
        runAlarm("8");
        drain(a4sContext);
        assertTrue(notifications().isEmpty());
        assertTrue(alarms().contains("7"));
    }

    private static Geofence storedGeofence(String id) {
        return new A4SGeofenceResolver(context()).getGeofenceByClientId(id);
    }

    /**
     * Builds the extras the geofence job reads: the ids and the transition at top level, and the
     * triggering location as a JSON string inside a nested payload bundle.
     */
    private static void runGeofenceMessage(String location, int transition, String... ids) throws Exception {
        Bundle payload = new Bundle();
        payload.putString("triggeringLocation", location);
        Bundle extras = new Bundle();
        extras.putStringArray("ids", ids);
        extras.putInt("transition", transition);
        extras.putBundle("com.ad4screen.sdk.extra.GEOFENCE_PAYLOAD", payload);
        GeofenceMessageJobIntentService.enqueueGeofenceMessage(context(),
                new Intent().putExtra("geofenceMessageExtras", extras));
        JobHost.run(2907);
    }

    @Test
    public void geofenceMessageUpdatesGeofencesStoresLocationAndNotifiesTheApp() throws Exception {
        startSdk();
        new A4SGeofenceResolver(context()).updateGeofences(Arrays.asList(new Geofence("tower", 48.8584, 2.2945, 100),
                new Geofence("louvre", 48.8606, 2.3376, 100)));

        // "unknown" is not a stored geofence, so only the tower is updated, yet the broadcast
        // still carries both ids as received.
        runGeofenceMessage(LOCATION, Geofence.GEOFENCE_TRANSITION_ENTER, "tower", "unknown");

        Geofence tower = storedGeofence("tower");
        assertEquals(1, tower.getDetectedCount());
        assertEquals(48.8584, tower.getDeviceLatitude(), 1e-9);
        assertEquals(2.2945, tower.getDeviceLongitude(), 1e-9);
        // The triggering location equals the tower's centre, so the stored distance is 0.
        assertEquals(0, tower.getDistance(), 0.01);
        assertNotNull(tower.getDetectedTime());
        assertEquals("enter", tower.getLastTransition());
        assertEquals(0, storedGeofence("louvre").getDetectedCount());
        assertNull(storedGeofence("unknown"));
        assertEquals("gps", LocationSystem.getInstance(context()).getLastLocation().getProvider());

        Intent trigger = shadowOf(context()).getBroadcastIntents().get(0);
        assertEquals("com.ad4screen.sdk.intent.action.TRIGGER", trigger.getAction());
        assertTrue(trigger.hasCategory("com.ad4screen.sdk.intent.category.GEOFENCE_NOTIFICATIONS"));
        assertEquals(Arrays.asList("tower", "unknown"), Arrays.asList(trigger.getStringArrayExtra("ids")));
    }

    @Test
    public void leavingTheLimitGeofenceRefreshesDistancesOfAllGeofences() throws Exception {
        startSdk();
        new A4SGeofenceResolver(context()).updateGeofences(Arrays.asList(new Geofence("louvre", 48.8606, 2.3376, 100)));

        // "LIMIT" is not a stored geofence; exiting it makes the job recompute the distance of
        // each stored geofence without counting a detection.
        runGeofenceMessage(LOCATION, Geofence.GEOFENCE_TRANSITION_EXIT, "LIMIT");

        Geofence louvre = storedGeofence("louvre");
        // From 48.8584, 2.2945 to 48.8606, 2.3376 is about 3.16 km, hence 3160 m with 20 m of
        // tolerance.
        assertEquals(3160, louvre.getDistance(), 20);
        assertEquals(0, louvre.getDetectedCount());
        assertNull(storedGeofence("LIMIT"));
    }

    @Test
    public void badTriggeringLocationAbortsTheMessage() throws Exception {
        startSdk();
        new A4SGeofenceResolver(context()).updateGeofences(Arrays.asList(new Geofence("tower", 48.8584, 2.2945, 100)));

        // Truncated JSON: the job must stop before touching any geofence or sending the broadcast.
        runGeofenceMessage("{\"latitude\":", Geofence.GEOFENCE_TRANSITION_ENTER, "tower");

        assertEquals(0, storedGeofence("tower").getDetectedCount());
        assertTrue(shadowOf(context()).getBroadcastIntents().isEmpty());
    }
}
