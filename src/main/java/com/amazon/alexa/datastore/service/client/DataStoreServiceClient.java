package com.amazon.alexa.datastore.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.alexa.datastore.service.client.callback.ServiceConnectionCallback;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * It is responsible for binding and unbinding with Datastore service.This class offers 2 APIs
 * 1) bindService:  It asynchronously binds the current process with Datastore service. Also it offers a callback
 * onConnect when binding is successful
 * {@see ServiceConnectionCallback}
 * 2) unbindService: It unbinds
 * Also this class takes care of notification registeration for any client process crashes.
 */
public class DataStoreServiceClient {
    /**
     * Constants used for passing client and region type to IDataStore binding call.
     */
    public static final String INTENT_EXTRA_CLIENT = "client";
    public static final String INTENT_EXTRA_REGION = "region";

    /**
     * Log tag; the value is the fully qualified class name.
     */
    private static final String TAG = DataStoreServiceClient.class.getCanonicalName();
    /**
     * The error message when the data store gets disconnected
     */
    private static final String DATA_STORE_SERVICE_DEATH_ERROR_MESSAGE = "DataStore Service got disconnected.";
    /**
     * The name of the Intent that is used to bind to Datastore Service.
     */
    private static final String DATA_STORE_SERVICE_INTENT_LAUNCH_ACTION = "com.amazon.alexa.datastore.datastoreservice.bind";
    /**
     * The package name of the DataStore app.
     * This is used when no single service matches the bind intent.
     */
    public static final String DATA_STORE_FOS_PACKAGE_NAME = "com.amazon.alexa.datastore.app";

    public IDataStore getDataStore() {
        return dataStore;
    }

    /**
     * Null until onServiceConnected runs, and set back to null by either unbind method, so callers
     * of getDataStore() must handle null.
     */
    private IDataStore dataStore;

    private boolean mIsBound;
    private Context mContext;
    private String mRegion;
    private String mClientId;

    /**
     * Only the V2 connection uses this pool. It runs the client's onConnect and onFailure on pool
     * threads rather than on the thread that delivers ServiceConnection callbacks.
     */
    private final Executor mExecutor = Executors.newCachedThreadPool();

    private ServiceConnectionCallback mConnectResultCallback;
    /**
     * DatastoreServiceConnection to connect to IDatastore service
     */
    DataStoreServiceConnection mServiceConnection = new DataStoreServiceConnection();
    /**
     * Each bindService overload binds with its own connection object. unbindService must be paired
     * with the first overload and unbindServiceV2 with the second, because Context.unbindService
     * only releases the connection that was bound.
     */
    DataStoreServiceConnectionV2 mServiceConnectionV2 = new DataStoreServiceConnectionV2();

    /**
     * Bind service.
     *
     * @param context               the context
     * @param clientId              the clientId
     * @param region                the region
     * @param connectResultCallback the connect result callback
     * @return true if binding is scheduled else returns false. However a callback onConnect indicates the binding is complete.
     */
    public boolean bindService(Context context, String clientId, String region, ServiceConnectionCallback connectResultCallback) {
        // mIsBound true only means the bind request was accepted. dataStore stays null until
        // onServiceConnected arrives.
        mIsBound = false;
        mContext = context;
        mConnectResultCallback = connectResultCallback;
        mRegion = region;
        mClientId = clientId;
        Intent bindIntent = new Intent(DATA_STORE_SERVICE_INTENT_LAUNCH_ACTION);
        Log.d(TAG, String.format("Setting region: %s and clientId: %s in the Intent extras", region, clientId));
        bindIntent.putExtra(INTENT_EXTRA_CLIENT, clientId);
        bindIntent.putExtra(INTENT_EXTRA_REGION, region);
        // If the package cannot be resolved, no bind is attempted and this returns false.
        boolean bindSuccessSoFar = setPackageForServiceAction(context, bindIntent);
        if (bindSuccessSoFar) {
            mIsBound = context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return mIsBound;
    }

    /**
     * Bind service.
     *
     * @param context               the context
     * @param clientId              the clientId
     * @param connectResultCallback the connect result callback
     * @return true if binding is scheduled else returns false. However a callback onConnect indicates the binding is complete.
     */
    public boolean bindService(Context context, String clientId, ServiceConnectionCallback connectResultCallback) {
        // This overload sends no region or clientId extras. The clientId reaches the service later
        // through registerProcessDeath_v2.
        mIsBound = false;
        mContext = context;
        mClientId = clientId;
        mConnectResultCallback = connectResultCallback;
        Intent bindIntent = new Intent(DATA_STORE_SERVICE_INTENT_LAUNCH_ACTION);
        boolean bindSuccessSoFar = setPackageForServiceAction(context, bindIntent);
        if (bindSuccessSoFar) {
            mIsBound = context.bindService(bindIntent, mServiceConnectionV2, Context.BIND_AUTO_CREATE);
        }
        //Note: If mIsBound is true connection is async so we need to wait for the callback provided.
        return mIsBound;
    }


    /**
     * Unbind datastore service.
     */
    @Deprecated
    public synchronized void unbindService(Context context) {
        // Unbinds only while bound, so repeated calls just log. A null context skips the platform
        // unbind but still clears the local state.
        if (mIsBound) {
            mIsBound = false;
            if (context != null) {
                context.unbindService(mServiceConnection);
            }
            dataStore = null;
        }
        Log.d(TAG, " service unbinded successfuly");
    }

    /**
     * Unbind datastore service.
     */
    public synchronized void unbindServiceV2(Context context) {
        // Same guard as unbindService, but it releases the V2 connection.
        if (mIsBound) {
            if (context != null) {
                context.unbindService(mServiceConnectionV2);
            }
            mIsBound = false;
            dataStore = null;
        }
        Log.d(TAG, " service unbinded successfuly");
    }

    /**
     * Gives the intent a package, which Android requires for binding to a service. With exactly
     * one matching service its package is used. With zero or several matches it falls back to
     * DATA_STORE_FOS_PACKAGE_NAME. Returns false when the single match has no service info or
     * package name, or is signed with another certificate than this app: the DataStore service's
     * bind permission is held only by apps signed as the DataStore app.
     */
    boolean setPackageForServiceAction(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(intent, PackageManager.GET_SIGNATURES);
        if (infos.size() != 1) {
            Log.i(TAG, " Currently there is no service that can match the given intent, So trying to bind datastore service");
            intent.setPackage(DATA_STORE_FOS_PACKAGE_NAME);
        } else {
            ResolveInfo info = infos.get(0);
            if (info.serviceInfo == null || info.serviceInfo.packageName == null) {
                Log.e(TAG, " Returning early. There is no service info or package name");
                return false;
            }
            if (pm.checkSignatures(ctx.getPackageName(), info.serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                Log.e(TAG, " Returning early. The matching service is not signed as this app is");
                return false;
            }
            intent.setPackage(infos.get(0).serviceInfo.packageName);
        }
        return true;
    }

    class DataStoreServiceConnectionV2 implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataStore = IDataStore.Stub.asInterface(service);
            try {
                Log.i(TAG, String.format("Registering client process to receive death notification for clientId: %s", mClientId));
                // The new Binder is the token passed with this client's id when registering for
                // process-death notification.
                dataStore.registerProcessDeath_v2(new Binder(), mClientId);
            } catch (RemoteException remoteException) {
                Log.e(TAG, String.format("Exception while registering death notifications for clientId: %s ", mClientId), remoteException);
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConnectResultCallback.onConnect();
                }
            });
            Log.i(TAG, "Service connected successfully: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding first means dataStore is null and mIsBound is false before the client
            // hears of the failure.
            unbindServiceV2(mContext);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConnectResultCallback.onFailure(DATA_STORE_SERVICE_DEATH_ERROR_MESSAGE);
                }
            });
            Log.i(TAG, "Service disconnected successfully: ");
        }
    }

    class DataStoreServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataStore = IDataStore.Stub.asInterface(service);
            try {
                Log.i(TAG, String.format("Registering client process to receive death notification for region: %s and clientId: %s", mRegion, mClientId));
                dataStore.registerProcessDeath(new Binder(), mRegion, mClientId);
            } catch (RemoteException remoteException) {
                Log.e(TAG, String.format("Exception while registering death notifications for region: %s and clientId: %s ", mRegion, mClientId), remoteException);
            }
            // Unlike V2, the callback runs directly on the thread delivering the connection event.
            mConnectResultCallback.onConnect();
            Log.i(TAG, "Service connected successfully: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binding through the deprecated path that matches this connection object.
            unbindService(mContext);
            mConnectResultCallback.onFailure(DATA_STORE_SERVICE_DEATH_ERROR_MESSAGE);
            Log.i(TAG, "Service disconnected successfully: ");
        }
    }
}
