package com.ad4screen.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class RefreshTokenService extends FirebaseInstanceIdService {

    private static final String TAG = "RefreshTokenService";

    /**
     * Called if InstanceID token is updated. Asks the SDK, on the main thread, to refresh the push token.
     */
    @Override
    public void onTokenRefresh() {
        android.util.Log.d(TAG, "onTokenRefresh");
        // The message carries no payload; its arrival alone triggers the refresh in the handler
        // below.
        Message m = mHandler.obtainMessage();
        m.sendToTarget();
    }

    /**
     * Bound to the main looper, so the refresh runs on the main thread rather than the thread that
     * delivered the token callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            A4S.get(RefreshTokenService.this.getApplicationContext()).refreshPushToken();
        }
    };
}
