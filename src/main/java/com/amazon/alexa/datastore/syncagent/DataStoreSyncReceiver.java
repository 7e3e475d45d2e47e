package com.amazon.alexa.datastore.syncagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * DataStoreSyncReceiver to handle command intent from Alexa.
 */
public class DataStoreSyncReceiver extends BroadcastReceiver {

    private static final String TAG = DataStoreSyncReceiver.class.getName();

    // Extra Key
    static final String RECEIVED_INTENT = "received_intent";

    /**
     * Called when command intent is received and starts foreground IntentService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called");

        // Only intents carrying extras are forwarded; the directive is expected to be inside them.
        if (intent == null || intent.getExtras() == null) {
            Log.d(TAG, "Directive holder extra not found, ignoring...");
            return;
        }

        // The application context is used because the receiver's own context is only valid during
        // onReceive.
        startService(context.getApplicationContext(), intent);
    }

    /**
     * Start IntentService to parse, validate and handle intent.
     */
    void startService(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), DataStoreSyncService.class);
        // The whole incoming intent is wrapped as a parcelable extra and unwrapped by the service
        // under the same key.
        serviceIntent.putExtra(RECEIVED_INTENT, intent);

        // From Android O onward, background apps must start the service as a foreground service,
        // and it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
