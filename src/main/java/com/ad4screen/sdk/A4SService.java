package com.ad4screen.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.IBinder;

import com.ad4screen.sdk.service.modules.geofence.GeofenceManager;
import com.ad4screen.sdk.systems.LocationSystem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's service: while it runs, its context serves the SDK's background jobs.
 */
public class A4SService extends Service {

    /**
     * Volatile, so that jobs on other threads see the context set in onCreate() and the null set
     * in onDestroy().
     */
    private static volatile A4SContext sA4SContext;

    /**
     * @return the running service's context, or null when the service does not run
     */
    public static A4SContext getA4SContext() {
        return sA4SContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sA4SContext = new A4SContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets queued tasks finish, but any task passed to execute() afterwards is
        // rejected with RejectedExecutionException.
        sA4SContext.mExecutor.shutdown();
        sA4SContext = null;
        super.onDestroy();
    }

    /**
     * What the service offers to the SDK's jobs.
     */
    public static final class A4SContext {

        private final Context mContext;
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        private final GeofenceManager mGeofenceManager;

        private A4SContext(Context context) {
            mContext = context;
            mGeofenceManager = new GeofenceManager(context);
        }

        public Context getContext() {
            return mContext;
        }

        /**
         * Runs the task on the service's background thread.
         */
        public void execute(Runnable task) {
            mExecutor.execute(task);
        }

        /**
         * @return the push provider: the SDK, which shows pushes and local notifications alike
         */
        public Object getProvider() {
            // This returns the process-wide A4S instance and creates it on the first call.
            return A4S.get(mContext);
        }

        public GeofenceManager getGeofenceManager() {
            return mGeofenceManager;
        }

        public LocationListener getLocationHandler() {
            return LocationSystem.getInstance(mContext);
        }

        /**
         * This returns the same instance as getGeofenceManager().
         */
        public GeofenceManager getGeofenceHandler() {
            return mGeofenceManager;
        }
    }
}
