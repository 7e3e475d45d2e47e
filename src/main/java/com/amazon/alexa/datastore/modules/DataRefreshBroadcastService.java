package com.amazon.alexa.datastore.modules;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.JobIntentService;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.modules.callback.InsertRefreshPolicyCallback;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * This service receives the directive to create refresh policy on-device from {@link DataRefreshBroadcastReciever}. This service calls the native
 * layer to store the received refresh policy payload. After successful insertion, this service starts the periodic job, which checks for the
 * expired rows and clears them as per the RefreshPolicy for each namespace.
 */
public class DataRefreshBroadcastService extends JobIntentService {
    private static final String TAG = DataRefreshBroadcastService.class.getName();
    private static final String PAYLOAD_PARAM_REGION = "region";
    private static final String INVALID_PAYLOAD_ERROR_STRING = "Invalid %s in the directive payload";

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
     * Constructor for the {@link DataRefreshBroadcastService}
     */
    public DataRefreshBroadcastService() {}

    /**
     * Wrapper for native method
     */
    @VisibleForTesting
    DataRefreshModuleNativeWrapper getDataRefreshModuleNative() {
        return new DataRefreshModuleNativeWrapper();
    }

    /**
     * Unique Id to identify the job.
     */
    private static final int JOB_ID = DataRefreshBroadcastService.class.getName().hashCode();

    /**
     * Static helper for starting the service using JobScheduler
     *
     * @param context used while starting the service
     * @param intent intent received by {@link DataRefreshBroadcastReciever}
     */
    public static void startService(Context context, Intent intent) {
        Log.i(TAG, "Starting DataRefreshBroadcastService startService with JOB ID: " + JOB_ID);
        // The application context is passed so the enqueued work does not hold on to a short-lived
        // caller context such as the receiver's.
        enqueueWork(context.getApplicationContext(), DataRefreshBroadcastService.class, JOB_ID, intent);
    }

    /**
     * Called when this service is started. It performs following steps in sequence:
     * <ul>
     *  <li> Passes the payload of the refresh policy to native layer for storing them on-device</li>
     * </ul>
     *
     * @param intent incoming intent
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "DataRefreshBroadcastService onHandleWork started");

        // Init metric manager
        mMetricsManager = createMetricsManagerInstance(getApplicationContext());
        // The metrics manager is rebuilt and initialised for each work item, before any callback
        // that records metrics can run.
        getMetricsManager().init();
        String dataRefreshPayload = intent.getStringExtra("executeModuleCommandPayload");

        // Print the value for logging purposes
        Log.d(TAG, String.valueOf(dataRefreshPayload));
        // A missing extra yields null here; the validity check below then decides whether to
        // report an error or insert.
        processDataStoreRefreshPolicy(dataRefreshPayload, getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * This method creates refresh policy payload from directive on-device
     *
     * <p>Validates the data refresh policy payload, sends error to CSM in case its an invalid payload.</p>
     * <p>Stores the refresh policy on-device</p>
     *
     * @param dataRefreshPayload data refresh policy data received via data refresh policy directive
     * @param context Application context to get the data directory
     */
    @VisibleForTesting
    void processDataStoreRefreshPolicy(String dataRefreshPayload, final Context context) {
        final SendExecutionErrorCallback sendExecutionErrorCallback = getSendExecutionErrorCallback();

        Log.d(TAG, "Trying to insert Data Refresh Policy");

        final StringBuilder invalidPayload = new StringBuilder();
        // On failure, isPayloadValid writes into invalidPayload which part of the payload was
        // wrong; that text fills the %s in INVALID_PAYLOAD_ERROR_STRING.
        boolean isValidPayload = DataRefreshUtilsHelper.isPayloadValid(dataRefreshPayload, invalidPayload);
        if (!isValidPayload) {
            String message = String.format(INVALID_PAYLOAD_ERROR_STRING, invalidPayload);
            JsonObject payload = DataRefreshUtilsHelper.getErrorPayload(dataRefreshPayload, message);
            // The region comes from the error payload built here; if that payload has no "region"
            // entry, get returns null and this line throws.
            sendExecutionErrorCallback.sendExecutionError(payload.toString(), payload.get(PAYLOAD_PARAM_REGION).getAsString());
            Log.e(TAG, message);
        } else {
            // The job initializer is created only on this path, so an invalid payload never
            // changes the scheduler state.
            getDataRefreshModuleNative()
                    .insertRefreshPolicy(
                            dataRefreshPayload,
                            context.getApplicationInfo().dataDir,
                            DataRefreshUtilsHelper.getKeyProviderCallback(context),
                            insertRefreshPolicyCallback(new DataRefreshJobInitializer(context)),
                            sendExecutionErrorCallback,
                            DataRefreshUtilsHelper.getMetricRecorderCallback(getMetricsManager()));
        }
    }

    /**
     * Generates a new instance of {@link SendExecutionErrorCallback} instance
     *
     * @return {@link SendExecutionErrorCallback} instance
     */
    @VisibleForTesting
    SendExecutionErrorCallback getSendExecutionErrorCallback() {
        return new SendExecutionErrorCallback() {
            @Override
            public void sendExecutionError(String executionErrorPayload, String region) {
                // Method called from native layer to send execution error event to CSM
                Log.d(TAG, "Trying to send ExecutionError");

                // Metric for ExecutionError count in case of data refresh module
                String requestId = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.RefreshModule.name(), region);
                // Each reported error adds a count of 1 to a fresh metric event tagged with the
                // region, before the event is sent.
                getMetricsManager()
                        .recordDimensions(
                                requestId,
                                Arrays.asList(new Pair<>("DSM_Refresh_ExecutionError_Count", 1L)),
                                true);

                DataRefreshUtilsHelper.sendEventToCSM(executionErrorPayload, getApplicationContext(), "ExecutionError");
            }
        };
    }

    /**
     * Generates a new instance of {@link InsertRefreshPolicyCallback} instance
     * <p><strong>onSuccess</strong>: Enable refresh scheduler flag as we saw DataRefresh policy entry. Enqueue the refresh scheduler job,
     * if it's not enqueued yet.</p>
     * <p><strong>onFailure</strong>: Logs the failure.</p>
     *
     * @param dataRefreshJobInitializer initializer class to initialize the job if needed.
     * @return {@link InsertRefreshPolicyCallback} instance
     */
    @VisibleForTesting
    InsertRefreshPolicyCallback insertRefreshPolicyCallback(final DataRefreshJobInitializer dataRefreshJobInitializer) {
        return new InsertRefreshPolicyCallback() {
            @Override
            public void onSuccess(Boolean result) {
                // The scheduler is switched on only when the insert reports true and the flag is
                // currently off, so repeated policies do not reschedule.
                if (result && !dataRefreshJobInitializer.isRefreshSchedulerEnabled()) {
                    dataRefreshJobInitializer.updateRefreshSchedulerEnabledFlag(true);
                    Log.i(TAG, "Enabling refresh scheduler");
                    // This runs after the flag is written, because scheduleDataRefreshJob cancels
                    // the job and returns while the flag reads false.
                    dataRefreshJobInitializer.scheduleDataRefreshJob();
                }
                Log.i(TAG, "Successfully inserted refresh policy.");
            }

            @Override
            public void onFailure(int errorCode, final String errorMessage) {
                Log.e(TAG, "Failure in handling refresh policy payload: Error = " + errorCode + " : " + errorMessage);
            }
        };
    }
}
