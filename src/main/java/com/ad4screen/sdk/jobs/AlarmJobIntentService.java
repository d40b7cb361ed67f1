/*
 * Queues alarm intents for background handling and, for each one, fetches the shared SDK context
 * and runs the alarm logic through that context's execute method. The "alarmId" extra goes to the
 * push provider's local-notification handler. If the provider is not a PushProvider, that alarm is
 * instead removed from the AlarmStore. When no SDK context exists, the work item is dropped after
 * logging.
 */
package com.ad4screen.sdk.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.service.alarms.store.AlarmStore;
import com.ad4screen.sdk.service.modules.push.PushProvider;

/**
 * AlarmJob receiver
 *
 */
public class AlarmJobIntentService extends JobIntentService
{
    private static final String logTag = AlarmJobIntentService.class.getSimpleName();

    /**
     * Enqueue Alarm work item in JobIntentservice
     *
     * @param context : application context
     * @param work    : intent passed during enqueuing
     */
    public static void enqueueAlarm(final Context context, final Intent work)
    {
        // JobIntentService expects the same job id on every enqueue for a given service class;
        // 2906 keeps this queue apart from the geofence service, which uses 2907.
        JobIntentService.enqueueWork(context, AlarmJobIntentService.class, 2906, work);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.debug(logTag + "|onCreate JobIntent");
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent)
    {

        final A4SService.A4SContext a4sContext = A4SService.getA4SContext();

        if (a4sContext == null)
        {
            Log.error(logTag + "|A4SContext is null");
            Log.debug(logTag + "|AlarmJob is aborted");
            return;
        }

        // The alarm logic is passed as a Runnable to the context's execute rather than run inline,
        // and the completion log is printed from inside that Runnable.
        a4sContext.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Object provider = a4sContext.getProvider();
                // The intent must carry extras with an "alarmId" string; both branches read that
                // same key.
                if (provider instanceof PushProvider)
                {
                    ((PushProvider) provider).handleLocalNotification(intent.getExtras().getString("alarmId"));
                }
                else
                {
                    Log.error(logTag + "|PushProvider is not implemented. Delete Alarm " + intent.getExtras().getString("alarmId") + " from AlarmManager.");
                    // Without a PushProvider the alarm cannot be delivered, so its stored record
                    // is deleted using the same id.
                    AlarmStore.getInstance(a4sContext).removeAlarm(intent.getExtras().getString("alarmId"));
                }

                Log.debug(logTag + "|AlarmJob is done");
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.debug(logTag + "|onDestroy JobIntent");
    }
}
