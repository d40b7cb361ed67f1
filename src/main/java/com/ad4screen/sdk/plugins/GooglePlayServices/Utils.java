/*
 * Reports whether Google Play Services can be used, turning a missing library or any exception
 * into a logged error and false.
 */
package com.ad4screen.sdk.plugins.GooglePlayServices;

import android.content.Context;

import com.ad4screen.sdk.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * A utility class to check GooglePlayServices status
 *
 */

public class Utils {

    /**
     * Check Google Play Services availability
     * 
     * @return True if availaible, False either
     */
    public static boolean checkPlayServices(final Context context) {
        try {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            // Any status other than SUCCESS counts as unavailable, and the status code is not
            // logged.
            if (result != ConnectionResult.SUCCESS) {
                return false;
            } else {
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, so the Exception catch below would not catch it.
            // It arises when the Play Services classes are absent at runtime.
            Log.error("Plugin|GooglePlayServices not found. Please add GooglePlayServices Library to your app", e);
        } catch (Exception e) {
            Log.error("Plugin|Error while checking Google Play Services", e);
        }
        // Reached only after one of the caught failures.
        return false;
    }
}
