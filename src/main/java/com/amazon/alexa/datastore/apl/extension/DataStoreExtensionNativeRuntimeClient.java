/*
 * Declares the JNI entry points into the native data-store runtime as static native methods, and
 * the private constructor leaves them reachable only statically, here through
 * DataStoreExtensionNativeRuntimeWrapper. Every call names its target by connectionId, and
 * client-level calls add a clientId. Each call also takes the metricEvent string that the caller
 * created for that one operation.
 */
package com.amazon.alexa.datastore.apl.extension;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;

final class DataStoreExtensionNativeRuntimeClient {

    private DataStoreExtensionNativeRuntimeClient() {}

    /**
     * Only registration hands the native side callback and provider objects, together with the
     * connection PID and data directory; the later calls pass only ids, a message or the metric
     * event.
     */
    public static native void registerClient(int connectionId,
                                             int connectionPID,
                                             int clientId,
                                             String name,
                                             String msg,
                                             String internalDir,
                                             String metricEvent,
                                             SendMessageCallback sendMessageCallback,
                                             KeyProvider keyProvider,
                                             MetricRecorderCallback metricRecorderCallback);

    public static native void executeCommand(int connectionId, int clientId, String msg, final String metricEvent);

    public static native void updateLiveDataBindings(int connectionId, int clientId, String metricEvent);

    public static native void deregisterConnection(int connectionId, String metricEvent);

    public static native void deregisterClient(int connectionId, int clientId, String metricEvent);

    public static native void recordBinderFailure(int connectionId, int clientId, String metricEvent);

    public static native void onClientPaused(int connectionId, int clientId, String metricEvent);

    public static native void onClientResumed(int connectionId, int clientId, String metricEvent);
}
