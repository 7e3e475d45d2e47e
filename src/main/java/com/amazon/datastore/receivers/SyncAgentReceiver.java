package com.amazon.datastore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.amazon.datastore.services.DataStoreIntentService;

/**
 * Relays any intent that carries extras to DataStoreIntentService; intents without extras are
 * dropped.
 */
public class SyncAgentReceiver extends BroadcastReceiver {

    private static final String TAG = SyncAgentReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called");
        if (intent == null || intent.getExtras() == null) {
            Log.d(TAG, "Invalid Intent, ignoring...");
            return;
        }

        forwardSyncIntent(context.getApplicationContext(), intent);
    }

    /**
     * Wraps the received intent and hands it to the data store service.
     *
     * @param context context used to start the service
     * @param intent  the intent received from the sync agent
     */
    void forwardSyncIntent(Context context,Intent intent) {
        //create an intent
        Intent dataStoreIntent = new Intent(context.getApplicationContext(), DataStoreIntentService.class);
        dataStoreIntent.addCategory("com.amazon.alexa.datastore.SYNC_AGENT_CATEGORY");
        // The whole received intent is nested as a parcelable extra so the service can parse the
        // directive from it.
        dataStoreIntent.putExtra("received_intent", intent);

        //call data-store with the data received in the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service must be started in the foreground, and onHandleIntent
            // promotes it at once.
            context.startForegroundService(dataStoreIntent);
        } else {
            context.startService(dataStoreIntent);
        }
    }
}
