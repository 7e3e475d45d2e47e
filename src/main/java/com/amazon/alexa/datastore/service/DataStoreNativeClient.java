/*
 * Declares the JNI boundary of the data store: every member except the private constructor is a
 * static native method whose body lives in a native library, so the Java side fixes only names,
 * parameter types and parameter order. Most void operations report their outcome through a
 * callback argument, while the calls returning boolean or String hand back a result directly, so
 * the calling thread waits until native code returns. Most data calls locate an entry by region,
 * namespace, client id and access token, and many also carry a metric event string. A call made
 * before the native library is loaded and bound throws UnsatisfiedLinkError.
 */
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
     * The class is final and this constructor is private, so it is never instantiated and is
     * reached only through its static methods; being package-private, it cannot be called from
     * outside this package.
     */
    private DataStoreNativeClient() {}

    /**
     * void, so success or failure of init reaches the caller only through initResultCallback, not
     * as a return value.
     */
    public static native void init(String storePath, KeyProvider keyProvider, InitResultCallback initResultCallback);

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
     * Creates a namespace under the given client and region. The expiry listener is passed
     * to native code together with the namespace, and the result is reported through the last
     * callback.
     */
    public static native void createNamespace(
            String clientId,
            String accessToken,
            String region,
            String namespace,
            String metricEvent,
            DataExpiryListener expiryListener,
            CreateNamespaceCallback createNamespaceCallback);

    /**
     * Parameters start with clientId and accessToken, unlike the put and get methods, which start
     * with region and namespace; all are Strings, so a swap compiles without error.
     */
    public static native void connect(
            String clientId,
            String accessToken,
            String region,
            String metricEvent,
            DataExpiryListener expiryListener,
            ResultCallback resultCallback);

    /**
     * All three put methods share one argument layout: location (region, namespace, client,
     * access token), key and value, ttl, metadata, write option, condition and metric event. Only
     * the value type differs.
     */
    public static native void putString(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String value,
            int ttlInSecond,
            String metadata,
            String writeOption,
            String optCondition,
            String metricEvent,
            ResultCallback resultCallback);

    /**
     * Same layout as putString, but value is a primitive int, so it can never be null.
     */
    public static native void putInt(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            int value,
            int ttlInSecond,
            String metadata,
            String writeOption,
            String optCondition,
            String metricEvent,
            ResultCallback resultCallback);

    /**
     * Same layout again with a primitive boolean value.
     */
    public static native void putBoolean(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            boolean value,
            int ttlInSecond,
            String metadata,
            String writeOption,
            String optCondition,
            String metricEvent,
            ResultCallback resultCallback);

    /**
     * Takes two callbacks in a fixed order, subscriptionResultCallback and then
     * notificationListener; notificationType is an int handed to native code with no check on this
     * side.
     */
    public static native void subscribe(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            int notificationType,
            SubscriptionResultCallback  subscriptionResultCallback,
            DataNotificationListener notificationListener);

    /**
     * Synchronous form whose boolean comes back from the native call itself; unsubscribeV2 below
     * takes the same three strings and reports through a ResultCallback instead.
     */
    public static native boolean unsubscribe(String clientId, String accessToken, String subscriptionId);

    public static native void unsubscribeV2(
        String clientId,
        String accessToken,
        String subscriptionId,
        ResultCallback resultCallback
    );

    /**
     * Reads every entry of a namespace. The getAll* methods below take a key and cover
     * progressively wider scopes: entries in a namespace, namespaces in a region, and regions for
     * a client.
     */
    public static native void getAll(
        String region,
        String namespace,
        String clientId,
        String accessToken,
        String metricEvent,
        GetResultCallback getResultCallback
    );

    /**
     * Unlike getAll, this starts with clientId before region and takes a key, but no access token
     * or metric event.
     */
    public static native void getAllEntries(
        String clientId,
        String region,
        String namespace,
        String key,
        GetResultCallback listResultCallback
    );

    /**
     * Region comes first here, then clientId and accessToken; no namespace or key is passed.
     */
    public static native void getAllNamespaces(
        final String region,
        final String clientId,
        final String accessToken,
        GetResultCallback listResultCallback
    );

    /**
     * Only clientId, key and a callback are passed; no region or access token.
     */
    public static native void getAllRegions(
        final String clientId,
        final String key,
        GetResultCallback listResultCallback
    );

    /**
     * The three typed getters share one layout and all report through GetResultCallback; the value
     * type is chosen by which method is called, not by an argument.
     */
    public static native void getString(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String metricEvent,
            GetResultCallback getResultCallback);

    public static native void getInt(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String metricEvent,
            GetResultCallback getResultCallback);

    public static native void getBoolean(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String metricEvent,
            GetResultCallback getResultCallback);

    /**
     * maxExpiredLimit is passed to native code as an int, and the result comes back through a
     * GetResultCallback rather than a ResultCallback.
     */
    public static native void deleteExpiredData(
        String region,
        String namespace,
        String clientId,
        String accessToken,
        int maxExpiredLimit,
        GetResultCallback getResultCallback);

    public static native void remove(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String metricEvent,
            ResultCallback resultCallback);

    /**
     * Same location arguments as remove, minus the key.
     */
    public static native void removeNamespace(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String metricEvent,
            ResultCallback resultCallback);

    /**
     * Synchronous boolean form; removeRegionV2 takes the same three strings in the same order and
     * reports through a ResultCallback.
     */
    public static native boolean removeRegion(String clientId, String accessToken, String region);

    public static native void removeRegionV2(
        String clientId,
        String accessToken,
        String region,
        ResultCallback resultCallback
    );

    /**
     * Returns its boolean directly; containsV2 takes identical arguments plus a
     * ContainsResultCallback and reports through that instead.
     */
    public static native boolean contains(
            String region,
            String namespace,
            String clientId,
            String accessToken,
            String key,
            String metricEvent);

    public static native void containsV2(
        String region,
        String namespace,
        String clientId,
        String accessToken,
        String key,
        String metricEvent,
        ContainsResultCallback containsResultCallback
    );

    /**
     * Takes no access token, unlike connect, and returns nothing, so the caller gets no result
     * from this call.
     */
    public static native void disconnect(String clientId, String region, String metricEvent);

    /**
     * The one call returning a String, which the caller receives directly from native code.
     */
    public static native String getRegionOwner(String region);

    public static native boolean cleanStaleSubscription(String clientId);

    /**
     * Takes no client or region, so no argument narrows its scope.
     */
    public static native void shutdown();

    /**
     * Passes a region and a boolean flag; nothing is returned and no callback is taken.
     */
    public static native void updateArcusConfigCache(String region, boolean isEnabled);
}
