/*
 * Bound Android service whose binder is a DataStoreServiceImpl created in onCreate from the
 * application context, and onBind returns that one object. On unbind, the client and region extras
 * of the intent are read and passed to the impl's disconnect. A static flag shared by all
 * instances records connection state and is cleared on destroy.
 */
package com.amazon.alexa.datastore.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * DataStore service that hands out the data store implementation as its binder.
 */
public class DataStoreService extends Service {
    /**
     * Logging tag for this class.
     */
    private static final String TAG = DataStoreService.class.getName();
    private static final String USER_UNLOCKED_ERROR = "User is not unlocked. " +
            "Request is initiated before boot completes for API >= 24";
    private Context mContext;
    private DataStoreServiceImpl mDataStoreService;
    /**
     * Static, so it is shared by every instance of the service in the process; it is set through
     * setIsServiceConnected and cleared in onDestroy.
     */
    private static boolean isServiceConnected = false;

    protected static void setIsServiceConnected(boolean isServiceConnected) {
        DataStoreService.isServiceConnected = isServiceConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Data Store service onCreate");
        mContext = getApplicationContext();
        // Must run after mContext is set, because getDataStoreServiceImplInstance passes mContext
        // to the constructor; with these two lines swapped, the impl would get null.
        mDataStoreService = getDataStoreServiceImplInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mDataStoreService;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // getStringExtra returns null when the extra is missing, and that null is passed on to
        // disconnect unchanged.
        String clientId = intent.getStringExtra("client");
        String region = intent.getStringExtra("region");
        mDataStoreService.disconnect(clientId, region);
        // Returning true asks Android to call onRebind, not onBind, when new clients bind later.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (isServiceConnected) {
            synchronized (this) {
                isServiceConnected = false;
            }
        }
        mDataStoreService = null;
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different impl.
     */
    DataStoreServiceImpl getDataStoreServiceImplInstance() {
        return new DataStoreServiceImpl(mContext);
    }
}
