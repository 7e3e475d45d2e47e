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
     * Instance methods that forward one-to-one to the static native calls. Callers can hold this
     * object and replace it with a subclass, which the static native class does not allow.
     */
    public void init(String config, KeyProvider keyProvider, InitResultCallback initResultCallback) {
        DataStoreNativeClient.init(config, keyProvider, initResultCallback);
    }

    public boolean registerMetricsRecorder (
        final MetricRecorderCallback callback
    ) {
        return DataStoreNativeClient.registerMetricsRecorder(callback);
    }

    public void createNamespace(
            String clientId,
            String region,
            String namespace,
            String owner,
            String tag,
            DataExpiryListener expiryListener,
            CreateNamespaceCallback createNamespaceCallback) {
        // The callback argument is forwarded as given. Only its type distinguishes it from the
        // result callbacks of the other calls.
        DataStoreNativeClient.createNamespace(clientId, region, namespace, owner, tag, expiryListener,
                createNamespaceCallback);
    }

    public void connect(String clientId,
                        String region,
                        String namespace,
                        String owner,
                        DataExpiryListener expiryListener,
                        ResultCallback resultCallback) {
        DataStoreNativeClient.connect(clientId, region, namespace, owner, expiryListener,
                resultCallback);
    }

    public void putString(String clientId,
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
                          ResultCallback resultCallback) {
        // Arguments keep the native order exactly. Reordering the metadata or the ttl and tag here
        // would silently store values in the wrong fields, because most of them are Strings and
        // the compiler cannot catch a swap.
        DataStoreNativeClient.putString(clientId, region, namespace,
                owner, key, value, ttl, tag, metadata1, metadata2, metadata3,
                resultCallback);
    }

    public void putInt(String clientId,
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
                       ResultCallback resultCallback) {
        DataStoreNativeClient.putInt(clientId, region, namespace,
                owner, key, value, ttl, tag, metadata1, metadata2, metadata3,
                resultCallback);
    }

    public void putBoolean(String clientId,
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
                           ResultCallback resultCallback) {
        DataStoreNativeClient.putBoolean(clientId, region, namespace,
                owner, key, value, ttl, tag, metadata1, metadata2, metadata3,
                resultCallback);
    }

    public void subscribe(String clientId,
                          String region,
                          String namespace,
                          String owner,
                          String tag,
                          int notUsed,
                          SubscriptionResultCallback  isEncrypted,
                          DataNotificationListener notificationListener) {
        // Passes the status callback and the notification listener separately. Both must be
        // supplied, since the native side receives both.
        DataStoreNativeClient.subscribe(clientId, region, namespace,
                owner, tag, notUsed, isEncrypted, notificationListener);
    }

    public boolean unsubscribe(String clientId, String region, String namespace) {
        // Three-argument overload that returns a boolean. The four-argument overload further down
        // uses the callback-based native call.
        return DataStoreNativeClient.unsubscribe(clientId, region, namespace);
    }

    public void getAll(String clientId,
                       String region,
                       String namespace,
                       String owner,
                       String tag,
                       GetResultCallback getResultCallback) {
        DataStoreNativeClient.getAll(clientId, region, namespace,
                owner, tag, getResultCallback);
    }

    public void getAllEntries(
        final String clientId,
        final String region,
        final String namespace,
        final String key,
        final GetResultCallback listResultCallback
    ) {
        DataStoreNativeClient.getAllEntries(clientId, region, namespace, key, listResultCallback);
    }

    public void getAllNamespaces(
        final String clientId,
        final String region,
        final String key,
        final GetResultCallback listResultCallback
    ) {
        DataStoreNativeClient.getAllNamespaces(
            clientId,
            region,
            key,
            listResultCallback
        );
    }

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

    public void getString(String clientId,
                          String region,
                          String namespace,
                          String owner,
                          String key,
                          String tag,
                          GetResultCallback getResultCallback) {
        DataStoreNativeClient.getString(clientId, region, namespace,
                owner, key, tag, getResultCallback);
    }

    public void getInt(String clientId,
                       String region,
                       String namespace,
                       String owner,
                       String key,
                       String tag,
                       GetResultCallback getResultCallback) {
        DataStoreNativeClient.getInt(clientId, region, namespace,
                owner, key, tag, getResultCallback);
    }

    public void getBoolean(String clientId,
                           String region,
                           String namespace,
                           String owner,
                           String key,
                           String tag,
                           GetResultCallback getResultCallback) {
        DataStoreNativeClient.getBoolean(clientId, region, namespace,
                owner, key, tag, getResultCallback);
    }

    public void deleteExpiredData(
        final String clientId,
        final String region,
        final String namespace,
        final String owner,
        final int maxExpiredLimit,
        final GetResultCallback getResultCallback
    ) {
        // The limit is not checked here. Zero or negative values reach native code unchanged.
        DataStoreNativeClient.deleteExpiredData(
            clientId, region, namespace, owner, maxExpiredLimit, getResultCallback
        );
    }

    public void remove(String clientId,
                       String region,
                       String namespace,
                       String owner,
                       String key,
                       String tag,
                       ResultCallback resultCallback) {
        DataStoreNativeClient.remove(clientId, region, namespace,
                owner, key, tag, resultCallback);
    }

    public void removeNamespace(String clientId,
                                String region,
                                String namespace,
                                String owner,
                                String tag,
                                ResultCallback resultCallback) {
        DataStoreNativeClient.removeNamespace(clientId, region, namespace,
                owner, tag, resultCallback);
    }

    public boolean removeRegion(String clientId, String region, String namespace) {
        // Synchronous variant. removeRegionV2 at the end of this class is the callback form.
        return DataStoreNativeClient.removeRegion(clientId, region, namespace);
    }

    public boolean contains(String clientId,
                            String region,
                            String namespace,
                            String owner,
                            String key,
                            String tag) {
        // Blocks until native code answers. For a non-blocking check, use containsV2.
        return DataStoreNativeClient.contains(clientId, region, namespace,
                owner, key, tag);
    }

    public void disconnect(String clientId, String region, String namespace) {
        DataStoreNativeClient.disconnect(clientId, region, namespace);
    }

    public String getRegionOwner(String region) {
        return DataStoreNativeClient.getRegionOwner(region);
    }

    public boolean cleanStaleSubscription(String region) {
        return DataStoreNativeClient.cleanStaleSubscription(region);
    }

    public void updateArcusConfigCache(String region, boolean isEnabled) {
        // Forwards a per-region enable flag to native code and returns nothing, so the caller gets
        // no confirmation.
        DataStoreNativeClient.updateArcusConfigCache(region, isEnabled);
    }

    /**
     * Callback-based overload. Its parameters are forwarded positionally into unsubscribeV2's
     * (clientId, region, namespace, callback) slots, so argument order here maps directly onto
     * that signature.
     */
    public void unsubscribe(
        String region,
        String namespace,
        String callingPackage,
        ResultCallback isEncrypted
    ) {
        DataStoreNativeClient.unsubscribeV2(region, namespace, callingPackage,  isEncrypted);
    }

    public void containsV2(
        String clientId,
        String region,
        String namespace,
        String owner,
        String key,
        String tag,
        ContainsResultCallback containsResultCallback
    ) {
        // Same lookup as contains, with the answer delivered through the callback.
        DataStoreNativeClient.containsV2(
            clientId, region, namespace, owner, key, tag, containsResultCallback
        );
    }

    /**
     * Parameters are forwarded positionally into removeRegionV2's (clientId, region, namespace,
     * callback) slots.
     */
    public void removeRegionV2(String region, String namespace, String callingPackage,  ResultCallback isEncrypted) {
        DataStoreNativeClient.removeRegionV2(region, namespace, callingPackage, isEncrypted);
    }
}
