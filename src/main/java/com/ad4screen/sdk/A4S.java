package com.ad4screen.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ad4screen.sdk.plugins.FCMPlugin;
import com.ad4screen.sdk.plugins.model.Beacon;
import com.ad4screen.sdk.service.alarms.store.AlarmStore;
import com.ad4screen.sdk.service.modules.push.PushProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK. A4S.get(context) starts it; it is also the push provider that shows its notifications.
 */
public class A4S implements PushProvider {

    /**
     * Keys of a push message's data: the message id marks the message as the SDK's own.
     */
    public static final String KEY_PUSH_ID = "a4s_id";
    /**
     * Keys of the title and text shown by handlePushMessage; a missing key leaves that part of the
     * notification empty.
     */
    public static final String KEY_PUSH_TITLE = "a4s_title";
    public static final String KEY_PUSH_TEXT = "a4s_text";

    /**
     * Meta-data of the app's manifest: the FCM sender ID, and the Firebase application ID when the SDK is to use
     * a Firebase app of its own.
     */
    public static final String META_SENDER_ID = "com.ad4screen.sdk.SENDER_ID";
    public static final String META_FIREBASE_APP_ID = "com.ad4screen.sdk.FIREBASE_APP_ID";

    /**
     * The SDK's preferences, holding the push token.
     */
    public static final String PREFERENCES = "com.ad4screen.sdk";
    public static final String KEY_PUSH_TOKEN = "pushToken";

    /**
     * The beacons that the app listens for, by beacon id: each one a JSON object with its uuid, major and minor,
     * and the last transition and its date once it has been triggered.
     */
    public static final String BEACONS_PREFERENCES = "com.ad4screen.sdk.beacons";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_TRANSITION = "transition";
    public static final String KEY_DATE = "date";

    private static final String FCM_PLUGIN = "com.ad4screen.sdk.plugins.fcm.FCM";
    private static final String NOTIFICATION_CHANNEL = "com.ad4screen.sdk.notifications";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notifications";

    private static A4S sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private FCMPlugin mFCMPlugin;

    private A4S(Context context) {
        mContext = context;
        context.startService(new Intent(context, A4SService.class));
    }

    /**
     * Starts the SDK on its first call; one instance serves the whole process.
     */
    public static synchronized A4S get(Context context) {
        // Holding the application context rather than the caller's keeps an activity from being
        // retained by the process-wide instance.
        if (sInstance == null) {
            sInstance = new A4S(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Answer of an asynchronous call.
     */
    public interface Callback<T> {
        void onResult(T result);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * Copies every entry as a string, so handlePushMessage and isAccengagePush can read a data map
     * the same way as a Bundle.
     */
    public static Bundle getPushBundleFromMap(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public boolean isAccengagePush(Bundle bundle) {
        // Only the presence of the key counts: a message whose id is null still passes.
        return bundle.containsKey(KEY_PUSH_ID);
    }

    /**
     * Shows the message as a notification, one per message id.
     */
    public void handlePushMessage(Bundle bundle) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification without a registered channel is not shown. Creating a
        // channel that already exists leaves its user settings as they are, so this can run for
        // every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(bundle.getString(KEY_PUSH_TITLE))
                .setContentText(bundle.getString(KEY_PUSH_TEXT))
                .setAutoCancel(true);
        // The message id is the tag and the id is always 0, so a second message with the same id
        // replaces the first notification instead of adding one.
        manager.notify(bundle.getString(KEY_PUSH_ID), 0, builder.build());
        Log.debug("A4S|Notification shown for message " + bundle.getString(KEY_PUSH_ID));
    }

    @Override
    public void handleLocalNotification(String alarmId) {
        AlarmStore store = AlarmStore.getInstance(A4SService.getA4SContext());
        Bundle notification = store.getAlarm(alarmId);
        if (notification == null) {
            Log.warn("A4S|No local notification stored for alarm " + alarmId);
        } else {
            handlePushMessage(notification);
        }
        // The alarm is removed whether or not a notification was stored for it, so each alarm
        // fires at most once.
        store.removeAlarm(alarmId);
    }

    /**
     * Gets the push token again from the FCM plugin, for the sender ID of the app's manifest, and keeps it.
     */
    public void refreshPushToken() {
        // The meta-data is read on the caller's thread; only the token request goes to the
        // background.
        final String senderId = getMetaData(META_SENDER_ID);
        if (senderId == null) {
            Log.warn("A4S|No " + META_SENDER_ID + " meta-data in the app's manifest, push token is not refreshed");
            return;
        }
        final String appId = getMetaData(META_FIREBASE_APP_ID);
        // A token request blocks until the push service answers
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FCMPlugin plugin = getFCMPlugin();
                if (plugin == null) {
                    return;
                }
                plugin.initFirebase(mContext, appId, senderId);
                // A null token returns early and keeps the previously stored token.
                String token = plugin.register(mContext, senderId);
                if (token == null) {
                    Log.warn("A4S|No push token for senderId=" + senderId);
                    return;
                }
                // commit() writes synchronously, which is acceptable here because this runs off
                // the caller's thread.
                mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(KEY_PUSH_TOKEN, token).commit();
                Log.debug("A4S|Push token refreshed for senderId=" + senderId);
            }
        });
    }

    /**
     * @return the beacons that the app listens for
     */
    public ArrayList<Beacon> getBeacons() {
        ArrayList<Beacon> beacons = new ArrayList<Beacon>();
        // An entry whose JSON is unreadable or lacks uuid, major or minor is logged and skipped;
        // the other beacons are still returned.
        for (Map.Entry<String, ?> entry : getBeaconStore().getAll().entrySet()) {
            try {
                JSONObject beacon = new JSONObject((String) entry.getValue());
                beacons.add(new Beacon(entry.getKey(), beacon.getString(KEY_UUID), beacon.getInt(KEY_MAJOR),
                        beacon.getInt(KEY_MINOR)));
            } catch (JSONException e) {
                Log.error("A4S|Cannot read beacon " + entry.getKey(), e);
            }
        }
        return beacons;
    }

    /**
     * Records the last transition and its date of each beacon that A4SBeaconService triggered.
     */
    public void triggerBeacons(Bundle bundle) {
        Bundle payload = bundle.getBundle("com.ad4screen.sdk.extra.BEACON_PAYLOAD");
        SharedPreferences store = getBeaconStore();
        // One editor collects every transition and is committed once, after the loop.
        SharedPreferences.Editor editor = store.edit();
        for (String key : payload.keySet()) {
            Bundle triggered = payload.getBundle(key);
            String id = triggered.getString("id");
            String json = store.getString(id, null);
            // Only beacons already in the store are updated; a triggered id that is not stored is
            // never added.
            if (json == null) {
                Log.warn("A4S|Triggered beacon " + id + " is not one that the app listens for");
                continue;
            }
            try {
                JSONObject beacon = new JSONObject(json);
                beacon.put(KEY_TRANSITION, triggered.getInt("transition"));
                beacon.put(KEY_DATE, triggered.getLong("date"));
                editor.putString(id, beacon.toString());
                Log.debug("A4S|Beacon " + id + " transition " + triggered.getInt("transition"));
            } catch (JSONException e) {
                Log.error("A4S|Cannot record the transition of beacon " + id, e);
            }
        }
        editor.commit();
    }

    private SharedPreferences getBeaconStore() {
        return mContext.getSharedPreferences(BEACONS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Plugins are found by class name, so that an app leaves out those it does not use.
     */
    private FCMPlugin getFCMPlugin() {
        // A failed lookup leaves the field null, so every later call tries again and logs again.
        if (mFCMPlugin == null) {
            try {
                mFCMPlugin = (FCMPlugin) Class.forName(FCM_PLUGIN).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Log.error("A4S|FCM plugin not found", e);
            }
        }
        return mFCMPlugin;
    }

    private String getMetaData(String name) {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // A meta-data value may be stored as a type other than String, so it is converted to
            // text here.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
