package com.amazon.alexa.datastore.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

/**
 * This acts as an entry point for all the incoming intents related to the data refresh feature.
 */
public class DataRefreshBroadcastReciever extends BroadcastReceiver {
    private static final String TAG = DataRefreshBroadcastReciever.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "DataRefreshBroadcastReciever onReceive called");
        // All work is handed off to DataRefreshBroadcastService rather than done here, so
        // onReceive returns quickly and the payload is processed on a background worker.
        startService(context, intent);
    }

    @VisibleForTesting
    void startService(Context context, Intent intent) {
        Log.d(TAG, "Calling DataRefreshBroadcastService to start the execution");
        // The intent is forwarded unchanged; the service reads the policy payload from its
        // "executeModuleCommandPayload" extra.
        DataRefreshBroadcastService.startService(context, intent);
    }
}
