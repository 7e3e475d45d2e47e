/*
 * Starts the data store when the process is created. It confirms the native library loaded and
 * sets up metrics. It then initializes the store and its modules either at once or after the user
 * first unlocks the device. On Android N and later, a locked device defers the work to a one-shot
 * receiver, which runs it and then unregisters itself. The order is fixed: the native store first,
 * then the Arcus sync, then the data refresh job.
 */
package com.amazon.alexa.datastore.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.configuration.ArcusSyncInitializer;
import com.amazon.alexa.datastore.modules.DataRefreshJobInitializer;

/**
 * Application class for the Alexa Data Store.
 */
public class SarasDataStoreApplication extends Application {
    public static final String TAG = "com.amazon.alexa.datastore.app.SarasDataStoreApplication";
    private Context mContext;
    private MetricsManager mMetricsManager;

    /**
     * Package-private factory that onCreate calls once. A subclass can override it to supply a
     * different MetricsManager.
     */
    MetricsManager createMetricsManagerInstance(Context context) {
        return new MetricsManager(context);
    }

    MetricsManager getMetricsManager(){
        return mMetricsManager;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "SarasDataStoreApplication onCreate started");
        super.onCreate();
        // Rethrows any error caught while loading the native library, so a failed load stops
        // application startup here.
        DataStoreNativeLibraryLoader.checkAvailability();
        mContext = getApplicationContext();
        mMetricsManager = createMetricsManagerInstance(mContext);
        // Metrics must be ready before initializeDataStore, which passes this manager to the
        // initializer.
        getMetricsManager().init();

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            // If the user is still locked, nothing is initialized now; the unlock broadcast
            // triggers it later.
            if (userManager.isUserUnlocked()) {
                Log.i(TAG, "Device is unlocked. Initializing Data Store");
                initializeDataStore();
            }
            else {
                registerUnlockReceiver();
            }
        }else {
            // Devices without direct boot support can initialize right away
            Log.i(TAG, "Request is initiated for boot unaware device so initializing Data Store");
            initializeDataStore();
        }
        Log.i(TAG,"SarasDataStoreApplication onCreate Completed");
    }

    /**
     * Runs on the calling thread: the initializer's init blocks for up to five seconds waiting for
     * the native callback before modules start.
     */
    private void initializeDataStore() {
        SarasDataStoreInitializer dataStoreInitializer = new SarasDataStoreInitializer(mContext, getMetricsManager());
        dataStoreInitializer.init();
        initializeModules();
    }

    private void initializeArcusSync(){
        ArcusSyncInitializer arcusSyncInitializer = new ArcusSyncInitializer(getApplicationContext());
        arcusSyncInitializer.init(arcusSyncInitializer.getArcusSyncInterval());
    }


    private void initializeModules(){
        //initialize any other modules as its dependencies similar to Arcus
        initializeArcusSync();
        DataRefreshJobInitializer dataRefreshJobInitializer = new DataRefreshJobInitializer(getApplicationContext());
        dataRefreshJobInitializer.init();
    }

    private void registerUnlockReceiver() {
        Log.d(TAG, "Registering BroadcastReceiver for ACTION_USER_UNLOCKED event");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        mContext.registerReceiver(mDeviceUnlockReceiver, filter);
    }

    /**
     * The field initializer runs at construction, before onCreate, so the receiver already exists
     * when registerUnlockReceiver uses it.
     */
    private final BroadcastReceiver mDeviceUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received device unlock event. Initializing the Data Store.");
            SarasDataStoreApplication.this.initializeDataStore();
            // Unregistering after the first unlock event keeps this path from initializing the
            // store more than once.
            unregisterUnlockReceiver();
        }
    };

    private void unregisterUnlockReceiver() {
        mContext.unregisterReceiver(mDeviceUnlockReceiver);
    }
}
