/*
 * Stands in for the native methods of com.amazon.alexa.datastore.service.DataStoreNativeClient,
 * which the native library amzn_sarasds_wrapper implements on a device. The work is done by the
 * shared InMemoryStore.
 */
package com.amazon.alexa.datastore.stubs;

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
import com.amazon.alexa.datastore.service.client.IPCDataStoreError.ErrorCode;
import com.amazon.alexa.datastore.stubs.InMemoryStore.Failure;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Routes each native call to the InMemoryStore opened by the last init, which all methods share.
 * Until an init succeeds, the callback methods report InternalServiceError, and the store-backed
 * boolean methods return false. Access tokens, metric events, metadata, write options and
 * conditions are accepted but not used. Results and failures reach the callback before the method
 * returns.
 */
@Implements(className = "com.amazon.alexa.datastore.service.DataStoreNativeClient", isInAndroidSdk = false)
public class ShadowDataStoreNativeClient {

    /** The store opened by the last init, that is, of this process's data folder. */
    private static InMemoryStore sStore;

    /** One call on the store. */
    private interface Call<T> {
        T on(InMemoryStore store) throws Failure;
    }

    /** Runs a call on the store and hands its result, or its failure's code and message, on. */
    private static <T> void answer(Call<T> call, Consumer<T> onSuccess, BiConsumer<Integer, String> onFailure) {
        final T result;
        try {
            if (sStore == null) {
                throw new Failure(ErrorCode.InternalServiceError, "Data store is not initialized");
            }
            result = call.on(sStore);
        } catch (Failure f) {
            onFailure.accept(f.code, f.getMessage());
            return;
        }
        onSuccess.accept(result);
    }

    @Implementation
    protected static void init(String storePath, KeyProvider keyProvider, InitResultCallback callback) {
        // The store is cleared before it is reopened, so a failed init leaves no store. Later
        // calls then fail instead of using the store from an earlier folder.
        sStore = null;
        try {
            sStore = InMemoryStore.open(storePath, keyProvider);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static boolean registerMetricsRecorder(MetricRecorderCallback callback) {
        // No recorder is kept. The method only reports whether one was given.
        return callback != null;
    }

    @Implementation
    protected static void createNamespace(String clientId, String accessToken, String region, String namespace,
                                          String metricEvent, DataExpiryListener expiryListener,
                                          CreateNamespaceCallback callback) {
        answer(store -> {
            store.createNamespace(region, namespace);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static void connect(String clientId, String accessToken, String region, String metricEvent,
                                  DataExpiryListener expiryListener, ResultCallback callback) {
        answer(store -> {
            store.connect(clientId, region, expiryListener);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static void putString(String region, String namespace, String clientId, String accessToken,
                                    String key, String value, int ttlInSecond, String metadata,
                                    String writeOption, String optCondition, String metricEvent,
                                    ResultCallback callback) {
        put(region, namespace, key, value, ttlInSecond, callback);
    }

    @Implementation
    protected static void putInt(String region, String namespace, String clientId, String accessToken,
                                 String key, int value, int ttlInSecond, String metadata,
                                 String writeOption, String optCondition, String metricEvent,
                                 ResultCallback callback) {
        put(region, namespace, key, value, ttlInSecond, callback);
    }

    @Implementation
    protected static void putBoolean(String region, String namespace, String clientId, String accessToken,
                                     String key, boolean value, int ttlInSecond, String metadata,
                                     String writeOption, String optCondition, String metricEvent,
                                     ResultCallback callback) {
        put(region, namespace, key, value, ttlInSecond, callback);
    }

    private static void put(String region, String namespace, String key, Object value, int ttlInSecond,
                            ResultCallback callback) {
        answer(store -> {
            store.put(region, namespace, key, value, ttlInSecond);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static void subscribe(String region, String namespace, String clientId, String accessToken,
                                    String key, int notificationType, SubscriptionResultCallback callback,
                                    DataNotificationListener notificationListener) {
        answer(store -> store.subscribe(clientId, region, namespace, key, notificationType, notificationListener),
                callback::onSuccess, callback::onFailure);
    }

    @Implementation
    protected static boolean unsubscribe(String clientId, String accessToken, String subscriptionId) {
        return sStore != null && sStore.unsubscribe(subscriptionId);
    }

    @Implementation
    protected static void unsubscribeV2(String clientId, String accessToken, String subscriptionId,
                                        ResultCallback callback) {
        answer(store -> {
            if (!store.unsubscribe(subscriptionId)) {
                throw new Failure(ErrorCode.SubscriptionError, "No subscription with id " + subscriptionId);
            }
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void getAll(String region, String namespace, String clientId, String accessToken,
                                 String metricEvent, GetResultCallback callback) {
        answer(store -> store.getAll(region, namespace), callback::onSuccess, callback::onFailure);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void getAllNamespaces(String region, String clientId, String accessToken,
                                           GetResultCallback callback) {
        answer(store -> store.getAllNamespaces(region), callback::onSuccess, callback::onFailure);
    }

    @Implementation
    protected static void getString(String region, String namespace, String clientId, String accessToken,
                                    String key, String metricEvent, GetResultCallback callback) {
        get(region, namespace, key, String.class, callback);
    }

    @Implementation
    protected static void getInt(String region, String namespace, String clientId, String accessToken,
                                 String key, String metricEvent, GetResultCallback callback) {
        get(region, namespace, key, Integer.class, callback);
    }

    @Implementation
    protected static void getBoolean(String region, String namespace, String clientId, String accessToken,
                                     String key, String metricEvent, GetResultCallback callback) {
        get(region, namespace, key, Boolean.class, callback);
    }

    /**
     * Answers with the value when it has the type that was asked for.
     */
    @SuppressWarnings("unchecked")
    private static void get(String region, String namespace, String key, Class<?> type,
                            GetResultCallback callback) {
        answer(store -> {
            final Object value = store.get(region, namespace, key);
            // A value of another type fails the call. For example, getInt on a key that holds the
            // String "5" fails with UnknowDataError.
            if (!type.isInstance(value)) {
                throw new Failure(ErrorCode.UnknowDataError,
                        String.format("Value of key %s is not a %s", key, type.getSimpleName()));
            }
            return value;
        }, callback::onSuccess, callback::onFailure);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void deleteExpiredData(String region, String namespace, String clientId, String accessToken,
                                            int limit, GetResultCallback callback) {
        answer(store -> store.deleteExpired(region, namespace, limit), callback::onSuccess, callback::onFailure);
    }

    @Implementation
    protected static void remove(String region, String namespace, String clientId, String accessToken,
                                 String key, String metricEvent, ResultCallback callback) {
        answer(store -> {
            store.remove(region, namespace, key);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static void removeNamespace(String region, String namespace, String clientId, String accessToken,
                                          String metricEvent, ResultCallback callback) {
        answer(store -> {
            store.removeNamespace(region, namespace);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static boolean removeRegion(String clientId, String accessToken, String region) {
        // Any failure is dropped, so a missing store, or a region the store rejects, gives false.
        final boolean[] removed = {false};
        answer(store -> {
            store.removeRegion(region);
            return true;
        }, result -> removed[0] = result, (code, message) -> { });
        return removed[0];
    }

    @Implementation
    protected static void removeRegionV2(String clientId, String accessToken, String region,
                                         ResultCallback callback) {
        answer(store -> {
            store.removeRegion(region);
            return null;
        }, result -> callback.onSuccess(), callback::onFailure);
    }

    @Implementation
    protected static boolean contains(String region, String namespace, String clientId, String accessToken,
                                      String key, String metricEvent) {
        final boolean[] contains = {false};
        // A failure gives false here, the same answer as a key that is absent.
        answer(store -> store.contains(region, namespace, key), result -> contains[0] = result, (code, message) -> { });
        return contains[0];
    }

    @Implementation
    protected static void containsV2(String region, String namespace, String clientId, String accessToken,
                                     String key, String metricEvent, ContainsResultCallback callback) {
        answer(store -> store.contains(region, namespace, key), callback::onSuccess, callback::onFailure);
    }

    @Implementation
    protected static void disconnect(String clientId, String region, String metricEvent) {
        if (sStore != null) {
            sStore.disconnect(clientId, region);
        }
    }

    @Implementation
    protected static boolean cleanStaleSubscription(String clientId) {
        return sStore != null && sStore.removeSubscriptions(clientId);
    }
}
