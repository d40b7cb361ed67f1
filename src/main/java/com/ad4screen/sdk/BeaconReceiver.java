/*
 * Lets each app answer the beacon service: a QUERY puts this app's beacons into the ordered
 * broadcast's result extras under its package name, and a TRIGGER hands the received extras to
 * A4S.triggerBeacons. Intents without extras, or with a version differing from this plugin's
 * version, are ignored.
 */
package com.ad4screen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ad4screen.sdk.plugins.model.Beacon;

import java.util.ArrayList;

public class BeaconReceiver extends BroadcastReceiver {

    private static final String KEY_VERSION = "version";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.debug("BeaconReceiver|intent is null, aborting");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.debug("BeaconReceiver|intent extras are null, aborting");
            return;
        }

        // A missing version reads as 0 from getInt, so intents without it are rejected unless the
        // plugin version is 0.
        if(bundle.getInt(KEY_VERSION) != Constants.getPluginBeaconVersion()) {
            Log.debug("BeaconReceiver|A4SBeaconService version is not matching required plugin version");
            return;
        }

        if ("com.ad4screen.sdk.intent.action.QUERY".equals(intent.getAction())) {
            processActionQuery(context);
        } else if ("com.ad4screen.sdk.intent.action.TRIGGER".equals(intent.getAction())){
            processActionTrigger(context, bundle);
        }
    }

    private void processActionTrigger(Context context, Bundle bundle) {
        Log.debug("BeaconReceiver|Some beacons have been triggered");
        // The whole extras bundle is passed on, including the version and the BEACON_PAYLOAD
        // bundle of transitions.
        A4S.get(context).triggerBeacons(bundle);
    }

    /**
     * The key is the package name, which the service's query reply uses to group beacons. Result
     * extras are set only when beacons exist, so an app without beacons leaves them untouched.
     */
    private void processActionQuery(Context context) {
        Log.debug("BeaconReceiver|Retrieving beacons for application : " + context.getPackageName());
        Bundle result = new Bundle();
        ArrayList<Beacon> beacons = A4S.get(context).getBeacons();
        if (beacons == null || beacons.isEmpty()) {
            Log.debug("BeaconReceiver|" + context.getPackageName() + " has no beacons to listen for");
        } else {
            result.putParcelableArrayList(context.getPackageName(), beacons);
            Log.debug("BeaconReceiver|" + context.getPackageName() + " has to listen for " + beacons.size() + " beacon(s)");
            setResultExtras(result);
        }
    }

}
