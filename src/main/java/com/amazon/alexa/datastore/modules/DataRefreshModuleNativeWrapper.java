package com.amazon.alexa.datastore.modules;

import androidx.annotation.NonNull;

import com.amazon.alexa.datastore.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.modules.callback.DisableRefreshSchedulerCallback;
import com.amazon.alexa.datastore.modules.callback.InsertRefreshPolicyCallback;

/**
 * All native calls for Data Refresh Module feature are routed through this class.
 */
public class DataRefreshModuleNativeWrapper {

    /**
     * Constructor for {@link DataRefreshModuleNativeWrapper}
     */
    public DataRefreshModuleNativeWrapper() {}

    /**
     * Insert the data refresh policy sql entries received from the cloud via directive document.
     *
     * @param directivePayloadStr to save the corresponding refresh policy
     * @param dataDir to get application data dir for storing DBs on-device.
     * @param insertRefreshPolicyCallback  to send error/success response to the caller of the method. Triggers callback
     */
    public void insertRefreshPolicy(String directivePayloadStr,
            String dataDir,
            KeyProvider keyProviderCallback,
            InsertRefreshPolicyCallback insertRefreshPolicyCallback,
            SendExecutionErrorCallback sendExecutionErrorCallback,
            MetricRecorderCallback metricRecorderCallback) {
        // A non-static delegate to the static native client, so callers can swap it out in tests.
        DataRefreshModuleNativeClient.insertRefreshPolicy(directivePayloadStr,
                dataDir,
                keyProviderCallback,
                insertRefreshPolicyCallback,
                sendExecutionErrorCallback,
                metricRecorderCallback);
    }

    /**
     * Deletes the unreferenced stale row for each namespace as per namespace-refresh policy.
     * If rows are deleted it also sends the modulesEventPayload with registered callback.
     * Executes refresh by reading refresh policy info from stored refresh policy sql entries if they are present.
     *
     * @param dataDir to get application data dir for storing DBs on-device.
     * @param parentMetricEventId metric event Id to tie refresh metrics to data store metrics
     * @param modulesEventCallback callback to trigger modules event to registered listener.
     */
    public void sendRefreshModuleEvents(@NonNull String dataDir,
            String parentMetricEventId,
            KeyProvider keyProviderCallback,
            SendModulesEventCallback modulesEventCallback,
            MetricRecorderCallback metricRecorderCallback,
            DisableRefreshSchedulerCallback disableRefreshSchedulerCallback) {
        // Runs synchronously and may fire the modules, metric and disable callbacks before it
        // returns; an unloaded library shows up as UnsatisfiedLinkError.
        DataRefreshModuleNativeClient.sendRefreshModuleEvents(dataDir,
                parentMetricEventId,
                keyProviderCallback,
                modulesEventCallback,
                metricRecorderCallback,
                disableRefreshSchedulerCallback);
    }

    /**
     * Returns all the Data Refresh Policy entries from data refresh table on-device for the corresponding application data directory
     *
     * @param dataDir dir of application which received the directive
     * @param getAllDataRefreshEntriesCallback callback used to return the data refresh result to
     *         caller
     */
    public void getAllDataRefreshEntries(@NonNull final String dataDir, final GetResultCallback getAllDataRefreshEntriesCallback) {
        // Passes straight through; results arrive only through the callback.
        DataRefreshModuleNativeClient.getAllDataRefreshEntries(dataDir, getAllDataRefreshEntriesCallback);
    }
}
