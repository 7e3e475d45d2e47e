package com.amazon.alexa.datastore.configuration;

import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ARCUS_SYNC_INTERVAL;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.DATA_REFRESH_ENABLED;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.PERIODIC_TEMP_CLEANUP_ENABLED;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.WIPE_ON_CRYPT_FAILURE;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.alexa.datastore.modules.DataRefreshJobInitializer;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ArcusServiceWrapper wraps the DataStore code which runs after an Arcus sync.
 */
public class ArcusServiceWrapper {

    private static final String TAG = ArcusServiceWrapper.class.getName();
    private static final String ROOT_PACKAGES_DIRECTORY = "filestore/packages";
    private Context mContext;
    public ArcusConfigurationManager mArcusConfigurationManager;
    private RemoteConfigurationManager mConfigurationManager;
    private SharedPreferences mPreferences;

    public ArcusServiceWrapper (Context context) {
        this.mContext = context;
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mArcusConfigurationManager = createArcusConfigurationManagerInstance();
        // This may be null if the remote manager failed to build, and every use below checks for
        // that or catches the resulting exception.
        mConfigurationManager = mArcusConfigurationManager.getRemoteConfigurationInstance();
    }

    ArcusServiceWrapper(Context context,
                        ArcusConfigurationManager configurationManager,
                        RemoteConfigurationManager remoteConfigurationManager,
                        SharedPreferences preferences) {
        mContext = context;
        mArcusConfigurationManager = configurationManager;
        mConfigurationManager = remoteConfigurationManager;
        mPreferences = preferences;
    }

    private ArcusConfigurationManager createArcusConfigurationManagerInstance() {
        return new ArcusConfigurationManager(mContext);
    }


    public String getDefaultConfig() {
        return mArcusConfigurationManager.readDefaultConfig();
    }

    /**
     * This method invokes the Arcus sync() method which will trigger any one of the callback methods
     * owned by SyncServiceConfigurationCallback.
     */
    public void syncArcusRemoteConfig() {
        if (mConfigurationManager != null) {
            Log.d(TAG, "Calling Arcus Sync function");
            mConfigurationManager.sync(createSyncServiceConfigurationCallbackInstance());
        } else {
            //Unable to connect to arcus service
            Log.e(TAG, "Unable to connect to arcus service");
        }
    }

    ArcusConfigurationManager.SyncServiceConfigurationCallback createSyncServiceConfigurationCallbackInstance() {
        return new ArcusConfigurationManager.SyncServiceConfigurationCallback(mContext);
    }

    /**
     * Arcus post sync operations includes:
     * 1) updating the native cache with latest configuration data
     * 2) updating latest configuration data in Shared preferences
     * 3) rescheduling the sync job when the sync interval has changed
     * 4) updating and persisting different arcus modules and scheduling/cancelling corresponding service
     */
    void postArcusSyncOperations() {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            // An editor is taken once and shared by the three updates below, and each update
            // commits on its own.
            final JSONObject configuration = mConfigurationManager.mConfigurationDb.readConfiguration().getAsJsonObject();
            //Passing configuration json to the native layer
            updateArcusConfigCache(configuration.toString());
            // If the interval key is absent, getInt throws JSONException, and the module flags and
            // cleanup below are skipped for this sync.
            int syncIntervalFromServer = configuration.getInt(ARCUS_SYNC_INTERVAL);
            final int syncIntervalFromPreferences = mPreferences.getInt(ARCUS_SYNC_INTERVAL,
                    ArcusConfigurationConstants.DEFAULT_SYNC_INTERVAL_MINS);
            Log.i(TAG, String.format("Arcus Schedule current sync interval mins:%d " +
                "and old sync interval mins:%s", syncIntervalFromServer, syncIntervalFromPreferences));

            /**
             * First get sync interval from cloud and compare with data stored in preference.
             * If both are different, then update preference and cancel/schedule Arcus service.
             */
            if (syncIntervalFromServer != syncIntervalFromPreferences) {
                // The job is rescheduled only when the server interval differs from the stored
                // one. The initializer stores the new interval after it schedules successfully.
                getArcusSyncInitializerInstance().init(syncIntervalFromServer);
            }
            // Setting Data refresh module
            updateJsonBooleanToSharedPrefs(configuration, editor, DATA_REFRESH_ENABLED);
            //Setting Force Wipe module
            updateJsonBooleanToSharedPrefs(configuration, editor, WIPE_ON_CRYPT_FAILURE);
            //Setting Periodic temp clean up module
            updateJsonBooleanToSharedPrefs(configuration, editor, PERIODIC_TEMP_CLEANUP_ENABLED);
            /**
             * Call the Data refresh initializer's init() method to handle
             * data refresh feature related tasks after syncing is done.
             */
            getDataRefreshJobInitializerInstance().init();
            cleanupTempDirectories(configuration);
        } catch (JSONException | RuntimeException exception) {
            Log.wtf(TAG, String.format("Error while performing postArcusSyncOperations due to exception: %s", exception));
        }
    }

    ArcusSyncInitializer getArcusSyncInitializerInstance() {
        return new ArcusSyncInitializer(mContext);
    }

    DataRefreshJobInitializer getDataRefreshJobInitializerInstance() {
        return new DataRefreshJobInitializer(mContext);
    }

    void updateJsonBooleanToSharedPrefs(JSONObject configuration,
                                        SharedPreferences.Editor editor,
                                        String key) {
        //Storing given key value in shared preferences
        try {
            boolean value = configuration.getBoolean(key);
            editor.putBoolean(key, value);
            // commit() writes synchronously on the calling thread. A missing or non-boolean key
            // leaves the old preference untouched.
            editor.commit();
        } catch (JSONException exception) {
            Log.e(TAG, String.format("Exception occured while fetching key : %s due to error: %s", key, exception));
        }
    }

    void updateArcusConfigCache(String config) {
        Log.d(TAG, String.format("Updating arcus cache with config: %s", config));
        ArcusDataStoreNativeClient.updateArcusConfigCache(config);
    }

    /**
     * Function to remove temp directories inside packages directory.
     * @param configuration json object which includes the cleanup key
     */
    void cleanupTempDirectories(JSONObject configuration) {
        try{
            // A missing key is treated as disabled and only logged at warning level.
            boolean cleanUpEnabled = configuration.getBoolean(PERIODIC_TEMP_CLEANUP_ENABLED);
            if(cleanUpEnabled) {
                Log.d(TAG, "Removing older temp directories");
                String appDirPath = mContext.getApplicationInfo().dataDir;
                StringBuilder packagesFilePath = new StringBuilder();
                packagesFilePath.append(appDirPath).append(File.separator).append(ROOT_PACKAGES_DIRECTORY);
                // The path is dataDir/filestore/packages.
                final String packageDirectory = String.valueOf(packagesFilePath);
                // Deletion runs on a new, unjoined thread so that file I/O does not block the
                // post-sync work. Repeated syncs can start overlapping threads.
                Thread cleanupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.removeTempDirectories(new File(packageDirectory));
                    }
                });
                cleanupThread.start();
            }
        } catch (JSONException e) {
            Log.w(TAG, String.format("Exception occurred while fetching temp clean up key, error: %s", e));
        }
    }
}
