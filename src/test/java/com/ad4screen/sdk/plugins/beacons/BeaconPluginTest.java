/*
 * Checks the beacon plugin piece by piece: finding the beacon service and its metadata in the
 * manifest, reading scan records as iBeacons, mapping distance to a proximity band, and saving
 * beacons as JSON and back. None of it starts the SDK; the package manager's shadow is edited in
 * place to add metadata and later to remove the service.
 */
package com.ad4screen.sdk.plugins.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.ad4screen.sdk.A4SBeaconService;
import com.ad4screen.sdk.BeaconsTest;
import com.ad4screen.sdk.SdkTest;
import com.ad4screen.sdk.plugins.BeaconPlugin;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon.Proximity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class BeaconPluginTest extends SdkTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Test
    public void pluginFindsTheBeaconServiceOfTheManifest() {
        BeaconPlugin plugin = new Beacon();
        assertEquals(3, plugin.getPluginVersion());
        assertTrue(plugin.isBeaconServiceDeclared(context()));

        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        ComponentName service = new ComponentName(context(), A4SBeaconService.class);
        // Every service of the package gets the same metadata, A4SBeaconService included, so the
        // lookup below finds it whatever other services are declared.
        for (ServiceInfo info : packageManager.getInternalMutablePackageInfo(context().getPackageName()).services) {
            info.metaData = new Bundle();
            info.metaData.putInt("com.example.scan_period", 5);
        }
        // The value was stored as an int, yet comes back as the string "5".
        assertEquals("5", Utils.loadServiceMetadata(context(), "com.example.scan_period", A4SBeaconService.class));
        assertNull(Utils.loadServiceMetadata(context(), "com.example.other", A4SBeaconService.class));

        // Once the service is gone from the manifest, both the declaration check and the metadata
        // lookup fail.
        packageManager.removeService(service);
        assertFalse(plugin.isBeaconServiceDeclared(context()));
        assertNull(Utils.loadServiceMetadata(context(), "com.example.scan_period", A4SBeaconService.class));
    }

    private static SimpleBeacon parse(byte[] record) {
        // The device only supplies an address; the rssi comes from the argument and every other
        // parsed field from the record.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return Utils.beaconFromLeScan(device, -65, record);
    }

    @Test
    public void scanRecordsAreReadAsIBeaconsOnly() {
        SimpleBeacon beacon = parse(BeaconsTest.iBeacon(UUID, 0x1234, 0xfedc, -59));
        assertEquals(UUID, beacon.getUuid());
        assertEquals(0x1234, beacon.getMajor());
        assertEquals(0xfedc, beacon.getMinor());
        // The record's -59 becomes the measured power, while the -65 passed by parse becomes the
        // rssi.
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-65, beacon.getRssi());

        byte[] record = BeaconsTest.iBeacon(UUID, 1, 2, -59);
        assertNull(parse(Arrays.copyOf(record, record.length - 1)));
        // Each pair is a byte position and the value written there; any one of these single-byte
        // changes, like the record one byte short above, must make parse return null.
        for (int[] change : new int[][] {{0, 0}, {3, 25}, {5, 0x4d}, {8, 0x16}}) {
            byte[] wrong = record.clone();
            wrong[change[0]] = (byte) change[1];
            assertNull(parse(wrong));
        }
    }

    private static SimpleBeacon beacon(int rssi, int power) {
        // The last argument is the no-detect count, which the round-trip test reads back with
        // getNoDetectCount.
        return new SimpleBeacon("beacon", "00:11:22:33:44:55", UUID, 1, 2, rssi, power, 0);
    }

    @Test
    public void distanceGivesTheProximityBand() {
        // An rssi of 0 gives the distance -1 and the UNKNOWN band.
        assertEquals(-1.0, beacon(0, -59).getDistance(), 0);
        assertEquals(Proximity.UNKNOWN, beacon(0, -59).getProximity());
        assertEquals(0.0, beacon(-16, -32).getDistance(), 0);
        assertEquals(Proximity.IMMEDIATE, beacon(-16, -32).getProximity());
        assertEquals(Proximity.NEAR, beacon(-40, -32).getProximity());
        // Compared with no tolerance, so getDistance must yield exactly 14.57 for these inputs.
        assertEquals(14.57, beacon(-53, -32).getDistance(), 0);
        assertEquals(Proximity.FAR, beacon(-53, -32).getProximity());
    }

    @Test
    public void beaconsSurviveAJsonRoundTrip() throws Exception {
        SimpleBeacon beacon = new SimpleBeacon("beacon", "00:11:22:33:44:55", UUID, 1, 2, -53, -32, 4);

        SimpleBeacon restored = SimpleBeacon.fromJSON(beacon.toJSON().toString());

        assertEquals(beacon, restored);
        // Besides equality, the no-detect count and the distance must come through unchanged.
        assertEquals(4, restored.getNoDetectCount());
        assertEquals(beacon.getDistance(), restored.getDistance(), 0);
        JSONObject incomplete = beacon.toJSON();
        // Without rssi, fromJSON has to throw JSONException rather than fill in a default.
        incomplete.remove("rssi");
        try {
            SimpleBeacon.fromJSON(incomplete.toString());
            fail();
        } catch (JSONException expected) {
            // every key is required
        }
    }
}
