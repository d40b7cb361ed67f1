/*
 * Provides pre-Lollipop beacon detection and alarm scheduling. BeaconDetectorAPI18 runs a legacy
 * LE scan through BluetoothAdapter.startLeScan. Each advertisement is parsed by
 * Utils.beaconFromLeScan, deduplicated and filtered by UUID into a list, which stopLeScan hands to
 * the callback. startLeScan clears that list, so a start must precede a stop to get a fresh
 * result. setAlarm schedules a one-shot alarm with AlarmManager.set.
 */
package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class API18
{
    public static class BeaconDetectorAPI18 implements BeaconDetector
    {

        /**
         * Collects the unique beacons seen between start and stop; the callback receives this same
         * list object.
         */
        private List<SimpleBeacon> mBeacons = new ArrayList<>();
        private List<String> mUuids;
        private A4S.Callback<List<SimpleBeacon>> mCallback;

        public BeaconDetectorAPI18(A4S.Callback<List<SimpleBeacon>> callback) {
            mCallback = callback;
        }

        private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                SimpleBeacon beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
                if (beacon != null) {
                    // Deduplicate
                    for (SimpleBeacon sBeacon : mBeacons) {
                        if (beacon.equals(sBeacon)) {
                            return;
                        }
                    }
                    // A null or empty UUID list accepts every beacon, otherwise only listed UUIDs
                    // are kept; the duplicate check above relies on SimpleBeacon's equals.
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
            // Clearing happens before the Bluetooth check, so a start with Bluetooth off leaves an
            // empty list for the next stop to report.
            mBeacons.clear();

            if (!Utils.isBluetoothAvailable(adapter)) {
                return;
            }
            adapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopLeScan(BluetoothAdapter adapter) {
            // The callback still fires when Bluetooth is unavailable, so the caller gets a result,
            // possibly empty, whenever a callback was supplied.
            if (!Utils.isBluetoothAvailable(adapter)) {
                if (mCallback != null) {
                    mCallback.onResult(mBeacons);
                }
                return;
            }
            
            adapter.stopLeScan(mLeScanCallback);
            if (mCallback != null) {
                mCallback.onResult(mBeacons);
            }
        }
    }

    public static void setAlarm(Context context, int type, long triggerAtMillis, PendingIntent operation)
    {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set lets the system defer delivery, which is why API19 uses setExact
        // instead.
        manager.set(type, triggerAtMillis, operation);
    }
}
