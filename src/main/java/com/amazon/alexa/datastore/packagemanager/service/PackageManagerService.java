/*
 * Android bound service that hands each binding client the same PackageManagerServiceImpl, built
 * in onCreate from the application context, closes a client's session when that client unbinds,
 * and destroys the implementation when the service is destroyed.
 */
package com.amazon.alexa.datastore.packagemanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.alexa.datastore.packagemanager.storage.DataStoreKeys;

public class PackageManagerService extends Service {

    private static final String TAG = PackageManagerService.class.getName();

    private Context mContext;

    private PackageManagerServiceImpl mDSPMService;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
        // mContext must be assigned first, because the factory passes it to the implementation's
        // constructor.
        mDSPMService = getPackageManagerServiceImplInstance();
        Log.d(TAG, "PackageManager service instance created successfully.");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mDSPMService;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        String clientId = intent.getStringExtra(DataStoreKeys.CLIENT_ID);
        Log.d(TAG, "Recieved the client id for disconnect " + clientId);
        mDSPMService.disconnect(clientId);
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        mDSPMService.destroy();
    }

    protected PackageManagerServiceImpl getPackageManagerServiceImplInstance() {
        return new PackageManagerServiceImpl(mContext);
    }
}
