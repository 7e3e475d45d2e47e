/*
 * Wraps DataStoreExtensionNativeRuntimeClient in an instance-level layer: each method forwards its
 * arguments unchanged and in the same order to the static native method of the same name, and the
 * class holds no state. The service obtains it from a factory method, so its native calls go
 * through an object that can be replaced, while the client class itself cannot be instantiated.
 */
package com.amazon.alexa.datastore.apl.extension;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;

public class DataStoreExtensionNativeRuntimeWrapper {

    /**
     * Argument order must match the native signature exactly; connectionPID sits between
     * connectionId and clientId, and the three callback objects come last.
     */
    public void registerClient(int connectionId, int connectionPID, int clientId, String name, String msg,
            String internalDir, String metricEvent, SendMessageCallback sendMessageCallback, KeyProvider keyProvider,
            MetricRecorderCallback metricRecorderCallback) {
        DataStoreExtensionNativeRuntimeClient.registerClient(connectionId, connectionPID, clientId, name, msg,
                internalDir, metricEvent, sendMessageCallback, keyProvider, metricRecorderCallback);
    }

    public void executeCommand(int connectionId, int clientId, String msg, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.executeCommand(connectionId, clientId, msg, metricEvent);
    }

    public void updateLiveDataBindings(int connectionId, int clientId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.updateLiveDataBindings(connectionId, clientId, metricEvent);
    }

    public void deregisterConnection(int connectionId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.deregisterConnection(connectionId, metricEvent);
    }

    public void deregisterClient(int connectionId, int clientId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.deregisterClient(connectionId, clientId, metricEvent);
    }

    public void recordBinderFailure(int connectionId, int clientId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.recordBinderFailure(connectionId, clientId, metricEvent);
    }

    public void onClientPaused(int connectionId, int clientId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.onClientPaused(connectionId, clientId, metricEvent);
    }

    public void onClientResumed(int connectionId, int clientId, String metricEvent) {
        DataStoreExtensionNativeRuntimeClient.onClientResumed(connectionId, clientId, metricEvent);
    }
}
