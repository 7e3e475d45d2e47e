package com.amazon.alexa.datastore.modules;

import com.amazon.alexa.datastore.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.modules.callback.DisableRefreshSchedulerCallback;
import com.amazon.alexa.datastore.modules.callback.InsertRefreshPolicyCallback;

/**
 * All native calls for Data Refresh Module feature are routed through this class.
 */
final class DataRefreshModuleNativeClient {

    /**
     * Static native entry points only; the private constructor prevents instances.
     */
    private DataRefreshModuleNativeClient() {}

    /** native methods **/

    /**
     * Deletes the unreferenced stale row for each namespace as per namespace-refresh policy.
     * If rows are deleted it also sends the modulesEventPayload with registered callback.
     * Executes refresh by reading refresh policy info from stored refresh policy sql entries if they are present.
     *
     * @param dataDir to get application data dir for storing DBs on-device.
     * @param modulesEventCallback callback to trigger modules event to registered listener at the calling context.
     */
    public static native void sendRefreshModuleEvents(String dataDir,
            String parentMetricEventId,
            KeyProvider keyProviderCallback,
            SendModulesEventCallback modulesEventCallback,
            MetricRecorderCallback metricRecorderCallback,
            DisableRefreshSchedulerCallback disableRefreshSchedulerCallback);

    /**
     * Insert the data refresh policy sql entries received from the cloud via directive document.
     *
     * @param directivePayloadStr to save the corresponding refresh policy
     * @param dataDir to get application data dir for storing DBs on-device.
     * @param insertRefreshPolicyCallback  to send error/success response to the caller of the method. Triggers callback in the calling
     *         context.
     */
    public static native void insertRefreshPolicy(String directivePayloadStr,
            String dataDir,
            KeyProvider keyProviderCallback,
            InsertRefreshPolicyCallback insertRefreshPolicyCallback,
            SendExecutionErrorCallback sendExecutionErrorCallback,
            MetricRecorderCallback metricRecorderCallback);

    /**
     * Returns all the Data Refresh Policy entries from data refresh table on-device for the corresponding application data directory
     *
     * @param dataDir dir of application which received the directive
     * @param getAllDataRefreshEntriesCallback callback used to return the data refresh result to
     *         caller
     */
    public static native void getAllDataRefreshEntries(String dataDir, GetResultCallback getAllDataRefreshEntriesCallback);
}
