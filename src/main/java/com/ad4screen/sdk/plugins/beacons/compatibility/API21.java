/*
 * Provides Lollipop-and-later beacon detection through BluetoothLeScanner. Scan results are parsed
 * by Utils.beaconFromLeScan, deduplicated and filtered against the requested UUIDs into mBeacons.
 * stopLeScan flushes pending batched results, stops the scan and delivers the list to the
 * callback. startLeScan resets the list, so each start and stop pair reports only that scan's
 * beacons. stopLeScan still reports when Bluetooth or the scanner is unavailable.
 */
package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class API21
{
    public static class BeaconDetectorAPI21 implements BeaconDetector
    {
        private List<SimpleBeacon> mBeacons = new ArrayList<>();
        private ArrayList<String> mUuids;
        private A4S.Callback<List<SimpleBeacon>> mCallback;

        public BeaconDetectorAPI21(A4S.Callback<List<SimpleBeacon>> callback) {
            mCallback = callback;
        }

        private final ScanCallback mScanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                // Rebuilds the legacy device, RSSI and raw-bytes arguments from the ScanResult, so
                // both API levels share the same iBeacon parsing.
                SimpleBeacon beacon = Utils.beaconFromLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                if (beacon != null) {
                    // Deduplicate
                    for (SimpleBeacon sBeacon : mBeacons) {
                        if (beacon.equals(sBeacon)) {
                            return;
                        }
                    }
                    // A null or empty UUID list means no filtering; otherwise a beacon whose UUID
                    // is not listed is dropped.
                    if (mUuids != null && !mUuids.isEmpty() && !mUuids.contains(beacon.getUuid())) {
                        return;
                    }
                    Log.internal("A4SBeaconService|Beacon found with UUID : " + beacon.getUuid() + " (major : " + beacon.getMajor() + ", minor : " + beacon.getMinor() + ")");
                    mBeacons.add(beacon);
                }
            }
        };

        @Override
        public void startLeScan(BluetoothAdapter adapter, ArrayList<String> uuids) {
            mUuids = uuids;
            mBeacons.clear();

            if (!Utils.isBluetoothAvailable(adapter)) {
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null when Bluetooth is off, in which case no scan
            // starts and mBeacons stays empty.
            if (scanner == null) {
                return;
            }
            scanner.startScan(mScanCallback);
        }

        @Override
        public void stopLeScan(BluetoothAdapter adapter) {
            if (!Utils.isBluetoothAvailable(adapter)) {
                notifyResult();
                return;
            }

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                notifyResult();
                return;
            }

            // Using mScanCallback here will only flush results for the given callback
            scanner.flushPendingScanResults(mScanCallback);
            // The flush comes first so that batched results reach onScanResult and join mBeacons
            // before the list is delivered.
            scanner.stopScan(mScanCallback);
            if (mCallback != null) {
                mCallback.onResult(mBeacons);
            }
        }

        /**
         * Used on the early-exit paths of stopLeScan so the caller still receives the current,
         * possibly empty, list.
         */
        private void notifyResult() {
            if (mCallback != null) {
                mCallback.onResult(mBeacons);
            }
        }
    }
}
