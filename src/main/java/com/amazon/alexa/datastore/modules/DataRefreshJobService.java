package com.amazon.alexa.datastore.modules;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.modules.callback.DisableRefreshSchedulerCallback;
import com.amazon.alexa.datastore.modules.utils.NativeLibraryLoader;

import java.util.Arrays;

/**
 * Periodically queries the data refresh events and send modules event to cloud.
 *
 * <p>Performs following steps:</p>
 * <ul>
 *  <li> Checks if data refresh policy feature is enabled via shared preference</li>
 *  <li> Checks if the device is in unlocked mode. We need to defer creation of Data Refresh feature
 *  till device in unlocked mode. </li>
 *  <li> Queries the refresh events from native layer data store</li>
 *  <li> Sends received data from data store as modules event to CSM</li>
 * </ul>
 */
public class DataRefreshJobService extends JobService {
    private static final String TAG = DataRefreshJobService.class.getName();

    private MetricsManager mMetricsManager;

    @VisibleForTesting
    protected MetricsManager createMetricsManagerInstance(Context context) {
        return new MetricsManager(context);
    }

    @VisibleForTesting
    protected MetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    /**
     * Constructor for {@link DataRefreshJobService}
     */
    public DataRefreshJobService() {}

    /**
     * Wrapper to load and execute native method
     */
    @VisibleForTesting
    DataRefreshModuleNativeWrapper getDataRefreshModuleNative() {
        return new DataRefreshModuleNativeWrapper();
    }

    /**
     * @param jobParameters Contains the instructions used to determine what the job has to perform
     * @return always false, as the work is finished when this method returns
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "onStartJob called for DataRefreshJobService.");

        // The service always returns false, telling JobScheduler that the work is complete when
        // onStartJob returns.
        boolean result = false;

        // Init metric manager
        mMetricsManager = createMetricsManagerInstance(getApplicationContext());
        getMetricsManager().init();
        // For retrieving Query latency
        final String requestId = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.RefreshModule.name());
        // If Data refresh feature is enabled, we query events using JNI layer APIs.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(
                        "data_refresh_module_enabled",
                        true)) {
            // Native API do not have any callback to notify about the completion of the
            // method execution. Therefore, marking the job as 'finished' once we call this
            // synchronous native API.

            // Check if device is in unlocked mode. Don't refresh jobs in locked mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !((UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE)).isUserUnlocked()) {
                Log.i(TAG, "User is locked or device is in boot mode. No need to run the DataRefresh Job service");
                result = false;
                return result;
            }

            Log.i(TAG, "Data refresh is enabled. Checking for any eligible refresh events.");
            // The refresh query runs on the main thread, since JobService calls onStartJob there.
            final String dataDir = getApplicationContext().getApplicationInfo().dataDir;

            try {
                // Query the modules events from the native layer as refresh feature is enabled
                getDataRefreshModuleNative()
                        .sendRefreshModuleEvents(
                                dataDir,
                                requestId,
                                DataRefreshUtilsHelper.getKeyProviderCallback(getApplicationContext()),
                                getModulesEventCallback(),
                                DataRefreshUtilsHelper.getMetricRecorderCallback(getMetricsManager()),
                                getDisableRefreshSchedulerCallback(new DataRefreshJobInitializer(getApplicationContext())));

                // Adding to signify the method call for recurring query was successful
                getMetricsManager()
                        .recordDimensions(
                                requestId,
                                Arrays.asList(new Pair<>("DSM_Refresh_Query_Latency",
                                        (System.currentTimeMillis() - startTime))),
                                true);
            } catch (UnsatisfiedLinkError e) {
                try {
                    // An UnsatisfiedLinkError may occur while trying to call the native method.
                    // Loading the native libraries again can help to resolve this issue.
                    Log.i(TAG,
                            "Trying to load the native library before calling the native "
                                    + "sendRefreshModuleEvents API again. ");
                    // Loads the native libraries once more, then retries the identical call a
                    // single time; a second failure is recorded as Query_Success 0.
                    NativeLibraryLoader.checkAvailability();
                    getDataRefreshModuleNative()
                            .sendRefreshModuleEvents(
                                    dataDir,
                                    requestId,
                                    DataRefreshUtilsHelper.getKeyProviderCallback(getApplicationContext()),
                                    getModulesEventCallback(),
                                    DataRefreshUtilsHelper.getMetricRecorderCallback(getMetricsManager()),
                                    getDisableRefreshSchedulerCallback(new DataRefreshJobInitializer(getApplicationContext())));

                    Log.wtf(TAG,
                            "UnsatisfiedLinkError Exception had occured while trying to call "
                                    + "Native sendRefreshModuleEvents API."
                                    + "Loading the Native libraries again helped to solve the error. "
                                    + "Exception details: "
                                    + e);

                    // Adding to signify the method call for recurring query was successful
                    getMetricsManager()
                            .recordDimensions(
                                    requestId,
                                    Arrays.asList(new Pair<>(
                                            "DSM_Refresh_Query_Latency",
                                            (System.currentTimeMillis() - startTime))),
                                    true);
                } catch (RuntimeException | UnsatisfiedLinkError e2) {
                    Log.wtf(TAG,
                            "Exception occured while trying to query data refresh events. Loading the "
                                    + "native libs again dint help. Error: "
                                    + e2);

                    // Adding to signify the method call for recurring query was not successful
                    getMetricsManager()
                            .recordDimensions(
                                    requestId, Arrays.asList(
                                            new Pair<>("DSM_Refresh_Query_Success", 0L)),
                                    true);
                }

            }
        } else {
            // Data refresh is disabled. Don't check for any events
            Log.i(TAG, "Data refresh is disabled. Skipping checking of any refresh events");
            getMetricsManager()
                    .recordDimensions(
                            requestId, Arrays.asList(new Pair<>("DSM_Refresh_Query_Success", 0L)),
                            true);
        }
        Log.d(TAG, "onStartJob for DataRefreshJobService finished");
        return result;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Log.i(TAG, "DataRefreshJobService's Job is cancelled before completion");
        // Returning false asks JobScheduler not to reschedule this interrupted run; the periodic
        // schedule continues.
        return false;
    }

    /**
     * Generates a new instance of {@link SendModulesEventCallback} instance
     *
     * @return {@link SendModulesEventCallback} instance
     */
    @VisibleForTesting
    SendModulesEventCallback getModulesEventCallback() {
        return new SendModulesEventCallback() {
            @Override
            public void sendModulesEvent(String modulesEventPayload, String region) {
                // Method called from native layer to send modules event to CSM
                DataRefreshUtilsHelper.sendEventToCSM(modulesEventPayload, getApplicationContext(), "ModuleEvent");

                // Metric for ModuleEvent count in case of data refresh module
                String requestId = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.RefreshModule.name(), region);
                getMetricsManager()
                        .recordDimensions(
                                requestId,
                                Arrays.asList(new Pair<>("DSM_Refresh_ModuleEvent_Count", 1L)),
                                true);
            }
        };
    }

    /**
     * Generates a new instance of {@link DisableRefreshSchedulerCallback} instance
     *
     * @param dataRefreshJobInitializer to disable refresh scheduler if requested
     * @return {@link DisableRefreshSchedulerCallback} instance
     */
    @VisibleForTesting
    DisableRefreshSchedulerCallback getDisableRefreshSchedulerCallback(final DataRefreshJobInitializer dataRefreshJobInitializer) {
        return new DisableRefreshSchedulerCallback() {
            @Override
            public void disableRefreshScheduler() {
                // Native code can ask to turn the scheduler off; the flag is written first, so the
                // following scheduleDataRefreshJob cancels the pending job.
                if (dataRefreshJobInitializer.isRefreshSchedulerEnabled()) {
                    dataRefreshJobInitializer.updateRefreshSchedulerEnabledFlag(false);
                    dataRefreshJobInitializer.scheduleDataRefreshJob();
                }
            }
        };
    }
}
