package com.amazon.alexa.datastore.packagemanager.directive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Broadcast receiver for receiving the directives from core.
 */
public class DirectiveReceiver extends BroadcastReceiver {

    private static final String TAG = DirectiveReceiver.class.getName();

    /* indicates intent extra to use to get a directive holder */
    static final String EXTRA_INTENT = "extra_intent";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called");
        // An intent without extras carries no directive holder, so it is dropped here rather than
        // starting a service that would only exit.
        if (intent != null && intent.getExtras() != null) {
            startService(context.getApplicationContext(), intent);
        } else {
            Log.w(TAG, "Directive holder extra not found, ignoring...");
        }
    }

    /**
     * Create foreground service intent to run {@link PackageManagerSyncService} with
     * identifier of directive holder and call appropriate callbacks
     */
    void startService(Context context, Intent intent) {
        // The original broadcast intent is wrapped whole as an extra. PackageManagerSyncService
        // reads it back under EXTRA_INTENT and decodes the directive from it.
        final Intent serviceIntent = new Intent(context.getApplicationContext(), PackageManagerSyncService.class);

        // set extra intent on service intent to use for obtaining directive from
        serviceIntent.putExtra(EXTRA_INTENT, intent);

        // start service in foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
