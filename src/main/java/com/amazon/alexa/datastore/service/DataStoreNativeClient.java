package com.amazon.alexa.datastore.service;

import com.amazon.alexa.datastore.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.callback.CreateNamespaceCallback;
import com.amazon.alexa.datastore.callback.DataExpiryListener;
import com.amazon.alexa.datastore.callback.DataNotificationListener;
import com.amazon.alexa.datastore.callback.GetResultCallback;
import com.amazon.alexa.datastore.callback.InitResultCallback;
import com.amazon.alexa.datastore.callback.ResultCallback;
import com.amazon.alexa.datastore.callback.SubscriptionResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;

/** Native wrapper for having native API information. */
final class DataStoreNativeClient {

    /**
     * Holds only static native entry points, so it is never instantiated.
     */
    private DataStoreNativeClient() {}

    /**
     * Starts the native store with the given config and key provider. The outcome arrives through
     * the callback, not as a return value.
     */
    public static native void init(String config, KeyProvider keyProvider, InitResultCallback mInitCallback);

    /**
     * Register callback for emitting metrics.
     *
     * @param callback An object to receive callbacks from SDK.
     * @return True if recorder registration was successful.
     */
    public static native boolean registerMetricsRecorder(
        final MetricRecorderCallback callback
    );

    /**
     * Creates a namespace under the given client, region and owner. The expiry listener is passed
     * to native code together with the namespace, and the result is reported through the last
     * callback.
     */
    public static native void createNamespace(
            String clientId,
            String region,
            String namespace,
            String owner,
            String tag,
            DataExpiryListener expiryListener,
            CreateNamespaceCallback isEncrypted);

    /**
     * Opens a namespace that is expected to exist. Expiry events go to the listener, and success
     * or failure to the result callback.
     */
    public static native void connect(
            String clientId,
            String region,
            String namespace,
            String owner,
            DataExpiryListener expiryListener,
            ResultCallback resultCallback);

    /**
     * All three put methods share one argument layout: location (client, region, namespace,
     * owner), key and value, ttl, tag, then three metadata strings. Only the value type differs.
     */
    public static native void putString(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String value,
            int ttl,
            String tag,
            String metadata1,
            String metadata2,
            String metadata3,
            ResultCallback resultCallback);

    public static native void putInt(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            int value,
            int ttl,
            String tag,
            String metadata1,
            String metadata2,
            String metadata3,
            ResultCallback resultCallback);

    public static native void putBoolean(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            boolean value,
            int ttl,
            String tag,
            String metadata1,
            String metadata2,
            String metadata3,
            ResultCallback resultCallback);

    /**
     * The int argument is passed through unchanged. Subscription status and later data
     * notifications arrive on two separate callbacks.
     */
    public static native void subscribe(
            String clientId,
            String region,
            String namespace,
            String owner,
            String tag,
            int notUsed,
            SubscriptionResultCallback  isEncrypted,
            DataNotificationListener notificationListener);

    /**
     * Synchronous form that reports its outcome as the returned boolean. unsubscribeV2 reports
     * through a callback instead.
     */
    public static native boolean unsubscribe(String clientId, String region, String namespace);

    public static native void unsubscribeV2(
        String clientId,
        String region,
        String namespace,
        ResultCallback isEncrypted
    );

    /**
     * Reads every entry for an owner and tag. The getAll* methods below take a key and cover
     * progressively wider scopes: entries in a namespace, namespaces in a region, and regions for
     * a client.
     */
    public static native void getAll(
        String clientId,
        String region,
        String namespace,
        String owner,
        String tag,
        GetResultCallback getResultCallback
    );

    public static native void getAllEntries(
        String clientId,
        String region,
        String namespace,
        String key,
        GetResultCallback listResultCallback
    );

    public static native void getAllNamespaces(
        final String clientId,
        final String region,
        final String key,
        GetResultCallback listResultCallback
    );

    public static native void getAllRegions(
        final String clientId,
        final String key,
        GetResultCallback listResultCallback
    );

    public static native void getString(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String tag,
            GetResultCallback getResultCallback);

    public static native void getInt(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String tag,
            GetResultCallback getResultCallback);

    public static native void getBoolean(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String tag,
            GetResultCallback getResultCallback);

    /**
     * maxExpiredLimit is forwarded as the cap on how many expired entries one call handles.
     * Results come back through the get callback.
     */
    public static native void deleteExpiredData(
        String clientId,
        String region,
        String namespace,
        String owner,
        int maxExpiredLimit,
        GetResultCallback getResultCallback);

    public static native void remove(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String tag,
            ResultCallback resultCallback);

    public static native void removeNamespace(
            String clientId,
            String region,
            String namespace,
            String owner,
            String tag,
            ResultCallback resultCallback);

    /**
     * Blocking counterpart of removeRegionV2.
     */
    public static native boolean removeRegion(String clientId, String region, String namespace);

    public static native void removeRegionV2(
        String clientId,
        String region,
        String namespace,
        ResultCallback isEncrypted
    );

    /**
     * Blocking check that returns the answer directly. containsV2 delivers it through a callback.
     */
    public static native boolean contains(
            String clientId,
            String region,
            String namespace,
            String owner,
            String key,
            String tag);

    public static native void containsV2(
        String clientId,
        String region,
        String namespace,
        String owner,
        String key,
        String tag,
        ContainsResultCallback containsResultCallback
    );

    public static native void disconnect(String clientId, String region, String namespace);

    /**
     * Looks up the owner recorded for a region.
     */
    public static native String getRegionOwner(String region);

    public static native boolean cleanStaleSubscription(String region);

    /**
     * Process-wide teardown of the native store, with no per-client scope.
     */
    public static native void shutdown();

    public static native void updateArcusConfigCache(String region, boolean isEnabled);
}
