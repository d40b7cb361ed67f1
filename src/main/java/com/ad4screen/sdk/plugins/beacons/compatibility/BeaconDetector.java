/*
 * Defines the contract for platform-specific beacon scanners: start a UUID-filtered scan, then
 * stop it to deliver results.
 */
package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

public interface BeaconDetector {

    void startLeScan(BluetoothAdapter adapter, ArrayList<String> uuids);

    void stopLeScan(BluetoothAdapter adapter);
}
