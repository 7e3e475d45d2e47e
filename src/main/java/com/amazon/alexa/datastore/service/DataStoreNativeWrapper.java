/*
 * Exposes the package-private DataStoreNativeClient to other code as an ordinary non-final class
 * with instance methods. Each method is a one-line delegate that passes its arguments unchanged
 * and in the same order to the static native method of the same name, except the four-argument
 * unsubscribe, which goes to unsubscribeV2. Because these are instance methods on a non-final
 * class, a subclass can override any of them, which a static native call would not allow. The
 * class holds no fields, so instances carry no state between calls.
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

/**
 * Native wrapper for having native API information.
 */
public class DataStoreNativeWrapper {

    /**
     * void, so whether init succeeded is reported only through initResultCallback.
     */
    public void init(String storePath, KeyProvider keyProvider, InitResultCallback initResultCallback) {
        DataStoreNativeClient.init(storePath, keyProvider, initResultCallback);
    }

    /**
     * The boolean comes straight from native code; false is passed back unchanged, with no retry
     * here.
     */
    public boolean registerMetricsRecorder (
        final MetricRecorderCallback callback
    ) {
        return DataStoreNativeClient.registerMetricsRecorder(callback);
    }

    /**
     * Argument order here is clientId, accessToken, region, namespace, which differs from the put
     * and get methods where region and namespace come first; all four are Strings, so a caller
     * that mixes up the orders compiles but sends wrong values.
     */
    public void createNamespace(
            String clientId,
            String accessToken,
            String region,
            String namespace,
            String metricEvent,
            DataExpiryListener expiryListener,
            CreateNamespaceCallback createNamespaceCallback) {
        DataStoreNativeClient.createNamespace(clientId, accessToken, region, namespace, metricEvent, expiryListener,
                createNamespaceCallback);
    }

    /**
     * Same clientId, accessToken, region prefix as createNamespace, with no namespace; the outcome
     * is reported only through resultCallback.
     */
    public void connect(String clientId,
                        String accessToken,
                        String region,
                        String metricEvent,
                        DataExpiryListener expiryListener,
                        ResultCallback resultCallback) {
        DataStoreNativeClient.connect(clientId, accessToken, region, metricEvent, expiryListener,
                resultCallback);
    }

    public void putString(String region,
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
                          ResultCallback resultCallback) {
        // Arguments keep the native order exactly. Reordering the metadata or the ttl here
        // would silently store values in the wrong fields, because most of them are Strings and
        // the compiler cannot catch a swap.
        DataStoreNativeClient.putString(region, namespace, clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent,
                resultCallback);
    }

    /**
     * Mirrors putString; the int value and int ttlInSecond sit next to each other, so swapping
     * them also compiles without any warning.
     */
    public void putInt(String region,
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
                       ResultCallback resultCallback) {
        DataStoreNativeClient.putInt(region, namespace, clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent,
                resultCallback);
    }

    /**
     * Mirrors putString with a boolean value; only the type of the value parameter tells the three
     * put methods apart.
     */
    public void putBoolean(String region,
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
                           ResultCallback resultCallback) {
        DataStoreNativeClient.putBoolean(region, namespace, clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent,
                resultCallback);
    }

    /**
     * notificationType goes to native code unchanged with no range check here, and the two
     * callback objects keep their order.
     */
    public void subscribe(String region,
                          String namespace,
                          String clientId,
                          String accessToken,
                          String key,
                          int notificationType,
                          SubscriptionResultCallback  subscriptionResultCallback,
                          DataNotificationListener notificationListener) {
        DataStoreNativeClient.subscribe(region, namespace, clientId,
                accessToken, key, notificationType, subscriptionResultCallback, notificationListener);
    }

    /**
     * The calling thread receives the boolean only once native code returns; the four-argument
     * overload further down reaches unsubscribeV2 instead.
     */
    public boolean unsubscribe(String clientId, String accessToken, String subscriptionId) {
        return DataStoreNativeClient.unsubscribe(clientId, accessToken, subscriptionId);
    }

    /**
     * Takes no key, so the request covers a namespace rather than one entry; results come through
     * getResultCallback.
     */
    public void getAll(String region,
                       String namespace,
                       String clientId,
                       String accessToken,
                       String metricEvent,
                       GetResultCallback getResultCallback) {
        DataStoreNativeClient.getAll(region, namespace, clientId,
                accessToken, metricEvent, getResultCallback);
    }

    /**
     * Parameter order is clientId, region, namespace, key, so region and clientId trade places
     * compared with getAll, and no access token is forwarded.
     */
    public void getAllEntries(
        final String clientId,
        final String region,
        final String namespace,
        final String key,
        final GetResultCallback listResultCallback
    ) {
        DataStoreNativeClient.getAllEntries(clientId, region, namespace, key, listResultCallback);
    }

    /**
     * Region comes first and no namespace is taken; the callback receives the result.
     */
    public void getAllNamespaces(
        final String region,
        final String clientId,
        final String accessToken,
        final GetResultCallback listResultCallback
    ) {
        DataStoreNativeClient.getAllNamespaces(
            region,
            clientId,
            accessToken,
            listResultCallback
        );
    }

    /**
     * Only clientId and key reach native code, with no region, namespace or token.
     */
    public void getAllRegions(
        final String clientId,
        final String key,
        final GetResultCallback listResultCallback
    ) {
        DataStoreNativeClient.getAllRegions(
            clientId,
            key,
            listResultCallback
        );
    }

    /**
     * The typed getters differ only in which native method they call; each has the same argument
     * list and callback type.
     */
    public void getString(String region,
                          String namespace,
                          String clientId,
                          String accessToken,
                          String key,
                          String metricEvent,
                          GetResultCallback getResultCallback) {
        DataStoreNativeClient.getString(region, namespace, clientId,
                accessToken, key, metricEvent, getResultCallback);
    }

    public void getInt(String region,
                       String namespace,
                       String clientId,
                       String accessToken,
                       String key,
                       String metricEvent,
                       GetResultCallback getResultCallback) {
        DataStoreNativeClient.getInt(region, namespace, clientId,
                accessToken, key, metricEvent, getResultCallback);
    }

    public void getBoolean(String region,
                           String namespace,
                           String clientId,
                           String accessToken,
                           String key,
                           String metricEvent,
                           GetResultCallback getResultCallback) {
        DataStoreNativeClient.getBoolean(region, namespace, clientId,
                accessToken, key, metricEvent, getResultCallback);
    }

    /**
     * maxExpiredLimit is forwarded as is; zero or negative values are not rejected here, so their
     * effect is decided by native code.
     */
    public void deleteExpiredData(
        final String region,
        final String namespace,
        final String clientId,
        final String accessToken,
        final int maxExpiredLimit,
        final GetResultCallback getResultCallback
    ) {
        DataStoreNativeClient.deleteExpiredData(
            region, namespace, clientId, accessToken, maxExpiredLimit, getResultCallback
        );
    }

    /**
     * Targets one key; the outcome arrives on resultCallback.
     */
    public void remove(String region,
                       String namespace,
                       String clientId,
                       String accessToken,
                       String key,
                       String metricEvent,
                       ResultCallback resultCallback) {
        DataStoreNativeClient.remove(region, namespace, clientId,
                accessToken, key, metricEvent, resultCallback);
    }

    public void removeNamespace(String region,
                                String namespace,
                                String clientId,
                                String accessToken,
                                String metricEvent,
                                ResultCallback resultCallback) {
        DataStoreNativeClient.removeNamespace(region, namespace, clientId,
                accessToken, metricEvent, resultCallback);
    }

    /**
     * Synchronous boolean form; removeRegionV2 at the end of the class is the callback form with
     * the same leading arguments.
     */
    public boolean removeRegion(String clientId, String accessToken, String region) {
        return DataStoreNativeClient.removeRegion(clientId, accessToken, region);
    }

    /**
     * Returns the native boolean directly, so the caller waits; containsV2 below takes the same
     * arguments and reports through a ContainsResultCallback.
     */
    public boolean contains(String region,
                            String namespace,
                            String clientId,
                            String accessToken,
                            String key,
                            String metricEvent) {
        return DataStoreNativeClient.contains(region, namespace, clientId,
                accessToken, key, metricEvent);
    }

    /**
     * No access token and no callback, so nothing here tells the caller whether the disconnect
     * took effect.
     */
    public void disconnect(String clientId, String region, String metricEvent) {
        DataStoreNativeClient.disconnect(clientId, region, metricEvent);
    }

    /**
     * Hands back the native String as is, with no null check.
     */
    public String getRegionOwner(String region) {
        return DataStoreNativeClient.getRegionOwner(region);
    }

    /**
     * Only clientId is sent, and the boolean is the native result unchanged.
     */
    public boolean cleanStaleSubscription(String clientId) {
        return DataStoreNativeClient.cleanStaleSubscription(clientId);
    }

    /**
     * Takes a region and a flag; no result is returned or reported.
     */
    public void updateArcusConfigCache(String region, boolean isEnabled) {
        DataStoreNativeClient.updateArcusConfigCache(region, isEnabled);
    }

    /**
     * Callback-based overload, forwarded to unsubscribeV2.
     */
    public void unsubscribe(
        String clientId,
        String accessToken,
        String subscriptionId,
        ResultCallback resultCallback
    ) {
        DataStoreNativeClient.unsubscribeV2(clientId, accessToken, subscriptionId,  resultCallback);
    }

    /**
     * Same arguments as contains plus a ContainsResultCallback; the answer comes through that
     * callback instead of a return value.
     */
    public void containsV2(
        String region,
        String namespace,
        String clientId,
        String accessToken,
        String key,
        String metricEvent,
        ContainsResultCallback containsResultCallback
    ) {
        DataStoreNativeClient.containsV2(
            region, namespace, clientId, accessToken, key, metricEvent, containsResultCallback
        );
    }

    /**
     * Callback counterpart of removeRegion: the three strings are forwarded in the same clientId,
     * accessToken, region order.
     */
    public void removeRegionV2(String clientId, String accessToken, String region,  ResultCallback resultCallback) {
        DataStoreNativeClient.removeRegionV2(clientId, accessToken, region, resultCallback);
    }
}
