package com.amazon.datastore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.amazon.datastore.services.DataStoreIntentService;

/**
 * Listens for package uninstall broadcasts and forwards the removed package name to
 * DataStoreIntentService.
 */
public class PackageOperationsReceiver extends BroadcastReceiver {
    private static final String TAG = PackageOperationsReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called");
        if (intent == null || intent.getAction() == null) {
            Log.d(TAG, "Invalid Intent, ignoring...");
            return;
        }

        // Only full removal is handled; any other action reaching this receiver is dropped without
        // logging.
        if (!"android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction())) {
            return;
        }

        if (intent.getData() == null) {
            Log.d(TAG, "Invalid Intent Data, ignoring...");
            return;
        }

        // For a package broadcast the data URI has the form "package:<name>", so the
        // scheme-specific part is the bare package name.
        final String name = intent.getData().getSchemeSpecificPart();
        Log.i(TAG, "Received broadcast for package uninstallation for package name: " + name);
        sendPackageRemoved(context.getApplicationContext(), name);
    }

    /**
     * Forwards the name of the removed package to the data store service.
     *
     * @param context context used to start the service
     * @param name    name of the removed package
     */
    void sendPackageRemoved(Context context, String name) {
        //create an intent
        final Intent dataStoreIntent = new Intent(context.getApplicationContext(), DataStoreIntentService.class);
        dataStoreIntent.addCategory("com.amazon.alexa.datastore.PACKAGE_REMOVED_CATEGORY");
        dataStoreIntent.putExtra("removed_package_name", name);

        //call data-store with the data received in the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started from the background must be started this way, and the
            // service must then call startForeground promptly or the system stops it.
            context.startForegroundService(dataStoreIntent);
        } else {
            context.startService(dataStoreIntent);
        }
    }
}
