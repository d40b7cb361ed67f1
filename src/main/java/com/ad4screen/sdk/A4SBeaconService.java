/*
 * Runs as a background service that gathers beacon registrations from apps, scans for them over
 * Bluetooth LE in repeating timed windows, and broadcasts enter and exit transitions to each
 * registering app. onCreate checks BLE support, then init builds the handler and detector and
 * restores earlier detections from SharedPreferences, and getBeacons asks apps for their beacons
 * with an ordered broadcast whose reply starts the first scan. Each scan lasts SCAN_PERIOD, after
 * which StopScanRunnable ends it and schedules StartScanRunnable after mTimeBetweenScan. Results
 * go to BeaconsReceivedCallback, the callback handed to the detector, which ages mPreviousBeacons
 * and sends transitions per package. Bound apps change mBeaconsHashMap through the BeaconService
 * binder, and the static sIsStopped flag gates scanning and binder calls.
 */
package com.ad4screen.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.ad4screen.sdk.plugins.beacons.IBeaconService;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.compatibility.API18;
import com.ad4screen.sdk.plugins.beacons.compatibility.API19;
import com.ad4screen.sdk.plugins.beacons.compatibility.BeaconDetector;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;
import com.ad4screen.sdk.plugins.model.Beacon;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

@TargetApi(18)
public class A4SBeaconService extends Service {

    /**
     * stops scanning after 10 seconds
     */
    private static final int SCAN_PERIOD = 10000;

    /**
     * Kept as a single instance so stop() can cancel it with removeCallbacks; posted each time a
     * scan starts, to end that scan window.
     */
    private final Runnable mStopScanRunnable = new StopScanRunnable();

    /**
     * Retry to start scanning a few seconds after a canceled scan
     */
    private final Runnable mStartScanRunnable = new StartScanRunnable();

    /**
     * 5sec
     */
    private static final int INITIAL_TIME_BETWEEN_SCAN = 5000;
    /**
     * Current pause before the next scan attempt. While Bluetooth stays unavailable and nothing
     * was detected before, the posted delays run 5000, 10000, 20000 up to 320000 ms, and then it
     * wraps back to 5000.
     */
    private int mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;

    /**
     * 5min 20sec
     */
    private static final int MAX_TIME_BETWEEN_SCAN = INITIAL_TIME_BETWEEN_SCAN * 64;

    /**
     * Delay in ms from task removal to the one-shot restart alarm set in onTaskRemoved.
     */
    private static final int SERVICE_AUTO_RESTART_TIME = 30000;

    /**
     * Static, so it is shared across service instances. It starts true, init sets it false, and
     * stop sets it true again; binder add/remove and scan starts do nothing while it is true.
     */
    private static boolean sIsStopped = true;

    // To be able to save state of the detected beacons
    SharedPreferences mPreferences;
    /**
     * A previously detected beacon is reported as exited once its no-detect count reaches this
     * value.
     */
    private static final int MAX_NO_DETECT_FOR_EXIT = 5;

    private BluetoothManager mBluetoothManager;
    private boolean mIsScanning = false;
    private Handler mHandler;

    /**
     * Maps a package name to the beacons that app registered. The query reply fills it, and binder
     * add/remove change it from binder threads while the handler works on the main looper, hence
     * the concurrent collections.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Beacon>> mBeaconsHashMap;
    /**
     * Beacons seen in earlier results, each carrying its own no-detect count; restored from and
     * saved to mPreferences under the key uuid-major-minor.
     */
    private CopyOnWriteArrayList<SimpleBeacon> mPreviousBeacons;
    private A4S.Callback<List<SimpleBeacon>> mCallback = new BeaconsReceivedCallback();

    private BeaconDetector mBeaconDetector;

    @Override
    public void onCreate() {
        super.onCreate();
        // Returning before init leaves the handler, maps and detector null; stopSelf then ends the
        // service.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.debug("A4SBeaconService|Bluetooth low energy not supported by this device");
            stopSelf();
            return;
        }

        // init must run before getBeacons because the query reply writes into mBeaconsHashMap and
        // then scans with mHandler.
        init();

        getBeacons();
    }

    /**
     * Creates the detector with mCallback and a handler on the main looper, which runs both scan
     * runnables. It also rebuilds mPreviousBeacons from every entry in the beacons preference
     * file, then marks the service as running.
     */
    public void init() {
        mBeaconDetector = Utils.getBeaconDetector(mCallback);
        mHandler = new Handler(getMainLooper());
        mBeaconsHashMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Beacon>>();
        mPreviousBeacons = new CopyOnWriteArrayList<SimpleBeacon>();

        mPreferences = getSharedPreferences("com.a4s.sdk.beacons", Context.MODE_PRIVATE);
        // Every key in this preference file is treated as a saved beacon; a value that fails to
        // parse is logged and skipped but stays in the file.
        Set<String> beacons = mPreferences.getAll().keySet();
        for(String beacon : beacons) {
            try {
                SimpleBeacon sBeacon = SimpleBeacon.fromJSON(mPreferences.getString(beacon, ""));
                mPreviousBeacons.add(sBeacon);
            } catch (JSONException e) {
                Log.error("Cannot restore the previously detected beacon " + beacon, e);
            }
        }

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        sIsStopped = false;
    }

    /**
     * Starts one scan if any app registered beacons, and stops the whole service otherwise. If
     * Bluetooth is unavailable it schedules a retry instead, and when earlier detections exist it
     * feeds the callback an empty result. That empty result still ages the no-detect counts, so
     * exits fire while Bluetooth is off.
     */
    private void startListening() {
        if (!mBeaconsHashMap.isEmpty()) {
            int beaconCount = 0;
            for(CopyOnWriteArrayList<Beacon> beacons : mBeaconsHashMap.values()) {
                beaconCount += beacons.size();
            }
            Log.info("A4SBeaconService|Now listening for " + beaconCount + " beacons");

            final BluetoothAdapter adapter = mBluetoothManager.getAdapter();
            if (!Utils.isBluetoothAvailable(adapter)) {
                Log.info("A4SBeaconService|Bluetooth is not available... aborting scan.");
                Log.debug("A4SBeaconService|Next scan attempt in " + mTimeBetweenScan + " ms");
                //Retry scanning a few seconds later, back off progressively
                mHandler.postDelayed(mStartScanRunnable, mTimeBetweenScan);
                // The delay only grows when nothing is pending exit; with previous beacons
                // present, retries keep the same interval so the empty results that age them keep
                // arriving.
                if (mPreviousBeacons.isEmpty()) {
                    mTimeBetweenScan *= 2;
                }
                // Example: after the 320000 ms retry is posted, the delay doubles to 640000, which
                // exceeds the maximum, so the next retry waits 5000 ms again.
                if (mTimeBetweenScan > MAX_TIME_BETWEEN_SCAN) {
                    mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;
                }

                if (mCallback != null && !mPreviousBeacons.isEmpty()) {
                    mCallback.onResult(new ArrayList<SimpleBeacon>());
                }
                return;
            }

            //reset scan time
            mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;

            // Stops a second scan from starting while one is running, and keeps a posted start
            // from scanning after stop().
            if (!mIsScanning && !sIsStopped) {
                Log.info("A4SBeaconService|Start scanning for beacons...");
                mIsScanning = true;
                // getUuids is re-read on every start, so beacons added or removed through the
                // binder take effect from the next scan.
                mBeaconDetector.startLeScan(adapter, getUuids());
                // After SCAN_PERIOD, StopScanRunnable ends this scan and schedules the next start,
                // so a scan runs 10 s followed by a pause of mTimeBetweenScan.
                mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            } else {
                Log.debug("A4SBeaconService|Already scanning or service is stopped.");
            }
        } else {
            Log.debug("A4SBeaconService|No beacons to listen for. Stopping service now...");
            // An empty map means no app has beacons left, so the service shuts itself down.
            stop();
        }
    }

    /**
     * Returns the lowercase UUIDs of all registered beacons across all packages. A UUID registered
     * by several apps appears once per registration, and null beacons or null UUIDs are skipped.
     */
    private ArrayList<String> getUuids() {
        ArrayList<String> ids = new ArrayList<String>();
        // Through AbstractMap, as ConcurrentHashMap.keySet() returns a KeySetView only from API 24 on
        Set<String> packageNames = ((AbstractMap<String, CopyOnWriteArrayList<Beacon>>) mBeaconsHashMap).keySet();
        for(String packageName : packageNames) {
            CopyOnWriteArrayList<Beacon> beaconsForPackageName = mBeaconsHashMap.get(packageName);
            for (Beacon beacon : beaconsForPackageName) {
                if (beacon != null && beacon.getUuid() != null) {
                    ids.add(beacon.getUuid().toLowerCase(Locale.US));
                }
            }
        }

        return ids;
    }

    /**
     * Lowercase UUIDs registered by one package; onResult matches results with List.contains,
     * which is case-sensitive, so a result UUID must also be lowercase to match.
     */
    private ArrayList<String> getUuidsForPackage(String packageName) {
        ArrayList<String> ids = new ArrayList<String>();
        CopyOnWriteArrayList<Beacon> beaconForKey = mBeaconsHashMap.get(packageName);
        for (Beacon beacon : beaconForKey) {
            if (beacon != null && beacon.getUuid() != null) {
                ids.add(beacon.getUuid().toLowerCase(Locale.US));
            }
        }

        return ids;
    }

    /**
     * Clears mIsScanning even when stopLeScan throws, so a failed stop does not block the next
     * startListening.
     */
    private void stopListening() {
        final BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        if (mIsScanning) {
            Log.info("A4SBeaconService|Stop scanning for beacons...");
            try {
                mBeaconDetector.stopLeScan(adapter);
            } catch (Exception e) {
                Log.info("A4SBeaconService|Stop scanning failed", e);
            }
            mIsScanning = false;
        } else {
            Log.debug("A4SBeaconService|No scan in progress...");
        }
    }

    /**
     * Sends an ordered QUERY broadcast. The final receiver reads the result extras, keyed by
     * package name, that the app receivers left, and it runs through a Handler created on the
     * calling thread, the main thread when reached from onCreate.
     */
    private void getBeacons() {
        Log.debug("A4SBeaconService|Retrieving beacons for all apps...");
        Intent intent = new Intent("com.ad4screen.sdk.intent.action.QUERY");
        intent.addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS");
        // BeaconReceiver ignores the intent unless this version equals its own plugin version.
        intent.putExtra("version", Constants.getPluginBeaconVersion());

        sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reply replaces the whole registration set rather than merging into it.
                mBeaconsHashMap.clear();
                // Passing true yields an empty Bundle instead of null when no receiver set extras,
                // so the loop does nothing and startListening then stops the service.
                Bundle results = getResultExtras(true);
                Set<String> packageNames = results.keySet(); // BeaconReceiver returns a Bundle with packageNames a key and beacons a value
                for (String packageName: packageNames) {
                    ArrayList<Beacon> beacons = results.getParcelableArrayList(packageName);
                    if (beacons == null || beacons.isEmpty()) {
                        Log.debug("A4SBeaconService|No beacons received for application : " + packageName);
                    } else {
                        Log.debug("A4SBeaconService|Received " + beacons.size() + " beacon(s) to listen for application : " + packageName);
                        // Only non-empty lists are stored, so an empty map reliably means no
                        // registrations.
                        mBeaconsHashMap.put(packageName, new CopyOnWriteArrayList<Beacon>(beacons));
                    }
                }

                startListening();
            }
        }, new Handler(), Activity.RESULT_OK, null, null);
    }

    /**
     * Starting the service on bind keeps it running as a started service even after every client
     * unbinds; each bind gets a new stub.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //Let's start the service, whether bound or started.
        //This way should stop only when all sdk4app using it are unbound AND it is not instantiated through startService().
        startService(new Intent(this, A4SBeaconService.class));

        return new BeaconService();
    }

    /**
     * All setup happens in onCreate; the intent, which may be null on a sticky restart, is
     * ignored.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly stop, so return sticky.
        return Service.START_STICKY;
    }

    /**
     * Pending runnables are cancelled before stopping the scan so neither can start a new scan.
     * Detections are then saved before the service stops itself.
     */
    private void stop() {
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.removeCallbacks(mStartScanRunnable);
        stopListening();
        sIsStopped = true;
        mHandler = null;
        this.saveDetectedBeacons();
        Log.debug("A4SBeaconService|Service is now stopped");
        stopSelf();
    }

    /**
     * Counts the stop as one more missed scan for each previous beacon, then writes each one as
     * JSON under uuid-major-minor. CopyOnWriteArrayList iterates over the snapshot taken when the
     * loop starts, so the remove and add inside the loop do not disturb it; each entry ends up at
     * the end of the list. A JSONException skips the remaining writes and the commit.
     */
    private void saveDetectedBeacons() {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            for (SimpleBeacon result : mPreviousBeacons) {
                mPreviousBeacons.remove(result);
                result.setNoDetectCount(result.getNoDetectCount()+1);
                mPreviousBeacons.add(result);

                // Example: UUID "abc", major 1, minor 2 gives the key "abc-1-2", the same key
                // onResult removes on exit.
                String beaconId = result.getUuid() + '-' + result.getMajor() + '-' + result.getMinor();
                editor.putString(beaconId, result.toJSON().toString());
            }
            editor.commit();
        } catch (JSONException e) {
            Log.error("A4SBeaconService|Failed to save last detected Beacons", e);
        }
    }

    /**
     * Guarded by sIsStopped so stop() is not run a second time after it already stopped the
     * service.
     */
    @Override
    public void onDestroy() {
        if (!sIsStopped) {
            stop();
        }
        super.onDestroy();
    }

    /**
     * When the app's task is removed from a running service, this saves detections and sets a
     * one-shot alarm that restarts the service after SERVICE_AUTO_RESTART_TIME. ELAPSED_REALTIME
     * alarms do not wake the device, so the restart may come later if it is asleep.
     */
    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(final Intent rootIntent) {
        if (sIsStopped) {
            super.onTaskRemoved(rootIntent);
            return;
        }

        this.saveDetectedBeacons();

        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        // The alarm is set through the API19 helper on SDK 19 and above and through the API18
        // helper below that.
        if (Build.VERSION.SDK_INT >= 19) {
            API19.setAlarm(getApplicationContext(), AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SERVICE_AUTO_RESTART_TIME, restartServicePendingIntent);
        } else {
            API18.setAlarm(getApplicationContext(), AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SERVICE_AUTO_RESTART_TIME, restartServicePendingIntent);
        }

        Log.debug("A4SBeaconService|Task removed, service will restart automatically in 30 secs");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles each scan result in order: it ages old detections, merges in the new ones, then
     * sends each package one broadcast holding enter entries for matching current beacons and exit
     * entries for matching aged-out ones. Finally it drops the aged-out beacons.
     */
    private final class BeaconsReceivedCallback implements A4S.Callback<List<SimpleBeacon>> {

        @Override
        public void onResult(List<SimpleBeacon> beaconsDetected) {
            // used to save detected beacons
            SharedPreferences.Editor editor = mPreferences.edit();

            Log.info("A4SBeaconService|Found " + beaconsDetected.size() + " beacons");

            // Ageing comes before merging so only beacons missing from this result keep their
            // incremented count. For example, a beacon stored with count 0 is reported as exited
            // on the fifth consecutive result that omits it.
            incrementPreviousDetectedBeacons();
            addNewDetectedBeacons(beaconsDetected);

            Set<String> packageNames = ((AbstractMap<String, CopyOnWriteArrayList<Beacon>>) mBeaconsHashMap).keySet();
            Log.info("A4SBeaconService|Currently registered applications to beacon detection : " + mBeaconsHashMap.size());
            // Loop through the different packages names and send a broadcast for each one with the right beacons
            for (String packageName : packageNames) {
                int totalBeaconsToSend = 0;
                Log.internal("Searching matching beacons for application : " + packageName);
                ArrayList<String> uuids = getUuidsForPackage(packageName);

                Intent intent = new Intent("com.ad4screen.sdk.intent.action.TRIGGER");
                intent.addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS");
                // Restricts the broadcast to the registering app.
                intent.setPackage(packageName);

                // Entries are keyed "0", "1", … in sending order, enters first, then exits;
                // totalBeaconsToSend is the next free key.
                Bundle bundle = new Bundle();

                // First send enter transitions
                for (SimpleBeacon result : beaconsDetected) {
                    // No beacon found in list matching this result, continue
                    if (!uuids.contains(result.getUuid())) {
                        continue;
                    }

                    Log.internal("Beacon " + result.getUuid() + " has been detected, enter transition will be transferred to " + packageName);

                    // Prepare beacon bundle and transition
                    Bundle beacon = createBeaconBundle(packageName, result);
                    // 1 marks an enter; every result containing a matching beacon produces one,
                    // not only its first sighting.
                    beacon.putInt("transition", 1);
                    bundle.putBundle(String.valueOf(totalBeaconsToSend), beacon);
                    totalBeaconsToSend++;
                }

                // Then exit transitions
                for (SimpleBeacon result : mPreviousBeacons) {
                    // Only beacons missed at least MAX_NO_DETECT_FOR_EXIT times produce an exit.
                    if (result.getNoDetectCount() < MAX_NO_DETECT_FOR_EXIT) continue;

                    // No beacon found in list matching this result
                    if (!uuids.contains(result.getUuid())) {
                        continue;
                    }

                    Log.internal("Beacon " + result.getUuid() + " is now not in range, exit transition will be transferred to " + packageName);

                    // Prepare beacon bundle and transition
                    Bundle beacon = createBeaconBundle(packageName, result);
                    beacon.putInt("transition", 0);
                    bundle.putBundle(String.valueOf(totalBeaconsToSend), beacon);
                    totalBeaconsToSend++;
                }

                // If transitions are present, send a new broadcast with bundle containing all beacons
                if (!bundle.isEmpty()) {
                    intent.setPackage(packageName);
                    intent.putExtra("version", Constants.getPluginBeaconVersion());
                    intent.putExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD", bundle);
                    Log.info("Sending broadcast to " + packageName + " containing " + totalBeaconsToSend + " beacon(s)");
                    // Only receivers holding that app's A4S_SEND permission receive this
                    // broadcast.
                    sendBroadcast(intent, packageName + ".permission.A4S_SEND");
                }
            }

            // Remove exited beacons from previous beacons once every application has got its exit transitions
            for (SimpleBeacon result : mPreviousBeacons) {
                // Removal waits until every package has been sent its exits; otherwise an exit
                // shared by several apps would reach only the first one. The saved preference
                // entry is deleted with it.
                if (result.getNoDetectCount() < MAX_NO_DETECT_FOR_EXIT) continue;
                mPreviousBeacons.remove(result);
                editor.remove(result.getUuid() + '-' + result.getMajor() + '-' + result.getMinor());
            }
            editor.commit();
        }

        /**
         * Removing before adding keeps one entry for each beacon that SimpleBeacon.equals matches,
         * and replaces the stored object with the newly reported one and its no-detect count.
         */
        private void addNewDetectedBeacons(List<SimpleBeacon> results) {
            for (SimpleBeacon result : results) {
                mPreviousBeacons.remove(result); // Remove this beacon to be sure we're adding the new one
                mPreviousBeacons.add(result);
            }
        }

        private void incrementPreviousDetectedBeacons() {
            for (SimpleBeacon result : mPreviousBeacons) {
                result.setNoDetectCount(result.getNoDetectCount()+1);
            }
        }

        /**
         * The id comes from the package's own registration, and "date" is the send time, not the
         * detection time.
         */
        private Bundle createBeaconBundle(String packageName, SimpleBeacon result) {
            Bundle beacon = new Bundle();
            beacon.putString("id", getBeaconId(result, packageName));
            beacon.putString("uuid", result.getUuid());
            beacon.putInt("maj", result.getMajor());
            beacon.putInt("min", result.getMinor());
            beacon.putInt("power", result.getMeasuredPower());
            beacon.putDouble("dist", result.getDistance());
            beacon.putString("acc", result.getProximity().toString());
            beacon.putInt("rssi", result.getRssi());
            beacon.putLong("date", System.currentTimeMillis());
            return beacon;
        }

        /**
         * Matches the UUID ignoring case and major/minor exactly, returning the first match.
         * Because onResult matches on UUID alone, a result whose major or minor fits no
         * registration gets a null id.
         */
        private String getBeaconId(SimpleBeacon result, String packageName) {
            CopyOnWriteArrayList<Beacon> beaconsForKey = mBeaconsHashMap.get(packageName);
            for (Beacon beacon : beaconsForKey) {
                if (beacon == null || beacon.getUuid() == null) continue;
                if (beacon.getUuid().equalsIgnoreCase(result.getUuid()) &&
                        beacon.getMajor() == result.getMajor() &&
                        beacon.getMinor() == result.getMinor()) {
                    return beacon.getId();
                }
            }
            return null;
        }

        /**
         * Detector errors are dropped; scanning continues on its timer.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            // Do nothing
        }
    }

    /**
     * Binder interface for client apps; its calls run on binder threads and are ignored while the
     * service is stopped.
     */
    private final class BeaconService extends IBeaconService.Stub {

        @Override
        public long getVersion() throws RemoteException {
            return Constants.getPluginBeaconVersion();
        }

        @Override
        public void add(String packageName, Beacon[] beacons) throws RemoteException {
            if (sIsStopped) {
                Log.internal("A4SBeaconService|Service stopped, ignoring add command");
                return;
            }

            if (beacons == null || beacons.length == 0) {
                Log.internal("A4SBeaconService|No beacons to register for " + packageName);
                return;
            }

            if (packageName == null) {
                Log.internal("A4SBeaconService|Invalid packageName");
                return;
            }

            CopyOnWriteArrayList<Beacon> beaconList;
            // New beacons are merged into the package's existing list; the next scan start picks
            // them up through getUuids.
            if (mBeaconsHashMap.containsKey(packageName)) {
                beaconList = mBeaconsHashMap.get(packageName);
            } else {
                beaconList = new CopyOnWriteArrayList<Beacon>();
                mBeaconsHashMap.put(packageName, beaconList);
            }

            for (int i = 0; i < beacons.length; i++) {
                Beacon beacon = beacons[i];
                // Duplicates are judged by Beacon.equals, so an equal beacon is not added twice.
                if (!beaconList.contains(beacon)) {
                    beaconList.add(beacon);
                    Log.internal("A4SBeaconService|Registered to beacon : " + beacon.getUuid());
                } else {
                    Log.internal("A4SBeaconService|Already registered to beacon : " + beacon.getUuid());
                }
            }
        }

        @Override
        public void remove(String packageName, String[] uuids) throws RemoteException {
            if (sIsStopped) {
                Log.internal("A4SBeaconService|Service stopped, ignoring remove command");
                return;
            }

            // Unknown packages are ignored. UUIDs are compared case-sensitively here, unlike
            // getBeaconId.
            if (mBeaconsHashMap.containsKey(packageName)) {
                CopyOnWriteArrayList<Beacon> beaconList = mBeaconsHashMap.get(packageName);
                for (Beacon beacon : beaconList) {
                    for (int i = 0; i < uuids.length; i++) {
                        if (beacon == null || beacon.getUuid() == null) continue;
                        if (beacon.getUuid().equals(uuids[i])) {
                            Log.internal("A4SBeaconService|Unregistered to beacon : " + beacon.getUuid());
                            // CopyOnWriteArrayList iteration uses a snapshot, so removing while
                            // looping skips nothing.
                            beaconList.remove(beacon);
                            break;
                        }
                    }
                }

                // Dropping the empty package means the next startListening sees no registrations
                // once the last app has removed all of its beacons, and stops the service.
                if (beaconList.isEmpty()) {
                    Log.internal("A4SBeaconService|No more beacon to listen for application : " + packageName);
                    mBeaconsHashMap.remove(packageName);
                }
            }
        }
    }

    /**
     * Ends a scan window and schedules the next start, so with the initial delay a cycle is 10 s
     * of scanning plus a 5 s pause.
     */
    private final class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            stopListening();

            //Retry scanning a few seconds later
            mHandler.postDelayed(mStartScanRunnable, mTimeBetweenScan);
        }
    }

    /**
     * Starting through startListening re-checks registrations, Bluetooth state and the stopped
     * flag each time.
     */
    private final class StartScanRunnable implements Runnable {
        @Override
        public void run() {
            startListening();
        }
    }

}
