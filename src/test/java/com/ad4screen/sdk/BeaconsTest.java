/*
 * Robolectric tests of the beacon service and the SDK's receiver: they feed hand-built iBeacon
 * advertisements to the registered scan callbacks, advance the main looper's fake clock so timers
 * run, and check the TRIGGER broadcasts sent and the transition stored in the beacon preferences.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.ad4screen.sdk.plugins.beacons.IBeaconService;
import com.ad4screen.sdk.plugins.model.Beacon;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class BeaconsTest extends SdkTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String OTHER_UUID = "74278bda-b644-4520-8f0c-720eaf059935";

    private BluetoothAdapter mAdapter;

    /**
     * The iBeacon advertisement of a beacon: a flags structure, then Apple's manufacturer data.
     */
    public static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // 30 bytes: the 9 fixed header bytes, 16 of uuid, 2 of major, 2 of minor and 1 of tx
        // power; ByteBuffer is big-endian by default, so major and minor go most significant byte
        // first.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
        for (int i = 0; i < 32; i += 2) {
            // Dashes are dropped to leave 32 hex digits, read two at a time into 16 bytes; the
            // cast keeps the low eight bits, so "e2" becomes the byte 0xe2.
            record.put((byte) Integer.parseInt(uuid.replace("-", "").substring(i, i + 2), 16));
        }
        return record.putShort((short) major).putShort((short) minor).put((byte) txPower).array();
    }

    @Before
    public void setUp() {
        // Registers the app's one beacon, "entrance", with the UUID in upper case, the form that
        // receiverAnswersQueryAndRecordsTrigger expects back.
        context().getSharedPreferences(A4S.BEACONS_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("entrance", "{\"uuid\":\"" + UUID.toUpperCase() + "\",\"major\":1,\"minor\":2}").commit();
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
    }

    private static void idle(long millis) {
        // Runs everything the main looper has due within this many milliseconds of fake time,
        // which is how scan periods and delays elapse in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Set<ScanCallback> scans() {
        return shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private void see(String uuid, int major, int minor) {
        ScanResult result = new ScanResult(mAdapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(iBeacon(uuid, major, minor, -59)), -65, 0);
        // Delivers the result straight to every callback registered with the scanner, standing in
        // for the radio; with no scan running nothing is delivered.
        for (ScanCallback scan : scans()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static List<Bundle> triggered(String packageName) {
        List<Bundle> beacons = new ArrayList<Bundle>();
        // Broadcast intents pile up over a whole test, so the list is cumulative in send order:
        // index 1 is the second transition sent to that package.
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            if ("com.ad4screen.sdk.intent.action.TRIGGER".equals(intent.getAction())
                    && packageName.equals(intent.getPackage())) {
                Bundle payload = intent.getBundleExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD");
                for (String key : payload.keySet()) {
                    beacons.add(payload.getBundle(key));
                }
            }
        }
        return beacons;
    }

    private static JSONObject stored(String id) throws Exception {
        return new JSONObject(context().getSharedPreferences(A4S.BEACONS_PREFERENCES, Context.MODE_PRIVATE)
                .getString(id, null));
    }

    private static ServiceController<A4SBeaconService> startService() {
        // The idle(0) runs any work that onCreate posted to the main looper.
        ServiceController<A4SBeaconService> service = Robolectric.buildService(A4SBeaconService.class).create();
        idle(0);
        return service;
    }

    @Test
    public void serviceQueriesScansAndTriggersEnter() throws Exception {
        startService();
        assertEquals(1, scans().size());

        see(UUID, 1, 2);
        idle(10000);

        List<Bundle> triggered = triggered(context().getPackageName());
        assertEquals(1, triggered.size());
        assertEquals("entrance", triggered.get(0).getString("id"));
        assertEquals(1, triggered.get(0).getInt("transition"));
        assertEquals(1, stored("entrance").getInt(A4S.KEY_TRANSITION));
    }

    @Test
    public void beaconExitsAfterFiveScansWithoutItAcrossARestart() throws Exception {
        ServiceController<A4SBeaconService> service = startService();
        see(UUID, 1, 2);
        idle(10000);
        // Checks that the entered state survives a restart: the count stays at 1 through 10000 + 2
        // × 15000 ms, and the exit, transition 0, arrives only after one more 15000 ms, 55000 ms
        // after the restart.
        service.destroy();
        startService();
        idle(10000);
        for (int scan = 2; scan <= 3; scan++) {
            idle(15000);
            assertEquals(1, triggered(context().getPackageName()).size());
        }

        idle(15000);

        List<Bundle> triggered = triggered(context().getPackageName());
        assertEquals(2, triggered.size());
        assertEquals(0, triggered.get(1).getInt("transition"));
        assertEquals(0, stored("entrance").getInt(A4S.KEY_TRANSITION));
    }

    @Test
    public void bluetoothOffDelaysTheScan() {
        shadowOf(mAdapter).setEnabled(false);
        startService();
        assertTrue(scans().isEmpty());

        shadowOf(mAdapter).setEnabled(true);
        idle(5000);

        assertEquals(1, scans().size());
    }

    @Test
    public void bindersAddAndRemoveBeaconsOfOtherApps() throws Exception {
        ServiceController<A4SBeaconService> service = startService();
        IBeaconService binder = IBeaconService.Stub.asInterface(service.get().onBind(new Intent()));
        assertEquals(3, binder.getVersion());

        Beacon lobby = new Beacon("lobby", OTHER_UUID, 7, 8);
        // The same beacon is passed twice; only one enter is expected for it, so a duplicate must
        // not double the transition.
        binder.add("com.example.other", new Beacon[] {lobby, lobby});
        idle(15000);
        see(OTHER_UUID, 7, 8);
        idle(10000);
        assertEquals(1, triggered("com.example.other").size());
        assertEquals("lobby", triggered("com.example.other").get(0).getString("id"));

        // Removal is keyed by uuid, not by beacon id; after it, seeing the same advertisement must
        // add no broadcast for that package.
        binder.remove("com.example.other", new String[] {OTHER_UUID});
        idle(5000);
        see(OTHER_UUID, 7, 8);
        idle(10000);
        assertEquals(1, triggered("com.example.other").size());
    }

    @Test
    public void eachAppGetsTheExitOfItsOwnBeacon() throws Exception {
        ServiceController<A4SBeaconService> service = startService();
        IBeaconService.Stub.asInterface(service.get().onBind(new Intent()))
                .add("com.example.other", new Beacon[] {new Beacon("lobby", OTHER_UUID, 7, 8)});
        idle(15000);
        see(UUID, 1, 2);
        see(OTHER_UUID, 7, 8);
        // 10000 ms for the enters plus five periods of 15000 ms with neither beacon seen, 85000 ms
        // in all; each package's second broadcast must then be an exit.
        idle(10000 + 5 * 15000);

        assertEquals(0, triggered(context().getPackageName()).get(1).getInt("transition"));
        assertEquals(0, triggered("com.example.other").get(1).getInt("transition"));
    }

    @Test
    public void removedTaskSetsARestartAlarm() {
        ServiceController<A4SBeaconService> service = startService();

        service.get().onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(A4SBeaconService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private static Bundle query(int version) {
        // One-element array because the anonymous receiver can only write through an effectively
        // final variable.
        Bundle[] answer = new Bundle[1];
        // Ordered broadcast with a final receiver, so the result extras filled in by receivers
        // along the way come back in onReceive.
        context().sendOrderedBroadcast(new Intent("com.ad4screen.sdk.intent.action.QUERY")
                        .addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS").putExtra("version", version),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) creates an empty Bundle when no receiver set any,
                        // so a query that got no answer gives an empty Bundle, not null.
                        answer[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        idle(0);
        return answer[0];
    }

    private static void trigger(int version) {
        Bundle beacon = new Bundle();
        beacon.putString("id", "entrance");
        beacon.putInt("transition", 1);
        beacon.putLong("date", 1700000000000L);
        Bundle payload = new Bundle();
        // Same layout that A4S.triggerBeacons reads: one Bundle per beacon under any key, each
        // with id, transition and date.
        payload.putBundle("0", beacon);
        context().sendBroadcast(new Intent("com.ad4screen.sdk.intent.action.TRIGGER").putExtra("version", version)
                .putExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD", payload));
        idle(0);
    }

    @Test
    public void receiverAnswersQueryAndRecordsTrigger() throws Exception {
        // The answer is expected to hold the app's beacons as Beacon parcels under its package
        // name.
        ArrayList<Beacon> beacons = query(3).getParcelableArrayList(context().getPackageName());
        assertEquals(1, beacons.size());
        assertEquals(new Beacon("entrance", UUID.toUpperCase(), 1, 2), beacons.get(0));

        trigger(3);

        assertEquals(1, stored("entrance").getInt(A4S.KEY_TRANSITION));
        assertEquals(1700000000000L, stored("entrance").getLong(A4S.KEY_DATE));
    }

    @Test
    public void receiverIgnoresOtherVersions() throws Exception {
        // Version 2 differs from the 3 that Constants.getPluginBeaconVersion returns, so the query
        // is expected to get no answer and the trigger to leave the stored beacon without a
        // transition.
        assertTrue(query(2).isEmpty());

        trigger(2);

        assertFalse(stored("entrance").has(A4S.KEY_TRANSITION));
    }
}
