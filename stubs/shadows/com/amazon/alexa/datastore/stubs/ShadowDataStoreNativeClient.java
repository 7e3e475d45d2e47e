/*
 * Stands in for the native methods of com.amazon.alexa.datastore.service.DataStoreNativeClient,
 * which the native library amzn_sarasds_wrapper implements on a device. The work is done by the
 * shared InMemoryStore. Parameters are named by what the callers actually pass in each position,
 * which is not always what the native declaration names them.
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazon.alexa.datastore.service.DataStoreNativeClient", isInAndroidSdk = false)
public class ShadowDataStoreNativeClient {

    /** The store opened by the last init, that is, of this process's data folder. */
    private static InMemoryStore sStore;

    private static InMemoryStore store() throws Failure {
        if (sStore == null) {
            throw new Failure(ErrorCode.InternalServiceError, "Data store is not initialized");
        }
        return sStore;
    }

    @Implementation
    protected static void init(String storePath, KeyProvider keyProvider, InitResultCallback callback) {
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
        return callback != null;
    }

    @Implementation
    protected static void createNamespace(String clientId, String accessToken, String region, String namespace,
                                          String metricEvent, DataExpiryListener expiryListener,
                                          CreateNamespaceCallback callback) {
        try {
            store().createNamespace(region, namespace);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static void connect(String clientId, String accessToken, String region, String metricEvent,
                                  DataExpiryListener expiryListener, ResultCallback callback) {
        try {
            store().connect(clientId, region, expiryListener);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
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
        try {
            store().put(region, namespace, key, value, ttlInSecond);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static void subscribe(String region, String namespace, String clientId, String accessToken,
                                    String key, int notificationType, SubscriptionResultCallback callback,
                                    DataNotificationListener notificationListener) {
        final String subscriptionId;
        try {
            subscriptionId = store().subscribe(clientId, region, namespace, key, notificationType,
                    notificationListener);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess(subscriptionId);
    }

    @Implementation
    protected static boolean unsubscribe(String clientId, String accessToken, String subscriptionId) {
        return sStore != null && sStore.unsubscribe(subscriptionId);
    }

    @Implementation
    protected static void unsubscribeV2(String clientId, String accessToken, String subscriptionId,
                                        ResultCallback callback) {
        try {
            if (!store().unsubscribe(subscriptionId)) {
                throw new Failure(ErrorCode.SubscriptionError, "No subscription with id " + subscriptionId);
            }
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static void getAll(String region, String namespace, String clientId, String accessToken,
                                 String metricEvent, GetResultCallback callback) {
        final Object[] entries;
        try {
            entries = store().getAll(region, namespace);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        answer(callback, entries);
    }

    @Implementation
    protected static void getAllNamespaces(String region, String clientId, String accessToken,
                                           GetResultCallback callback) {
        final Object[] namespaces;
        try {
            namespaces = store().getAllNamespaces(region);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        answer(callback, namespaces);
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
    private static void get(String region, String namespace, String key, Class<?> type,
                            GetResultCallback callback) {
        final Object value;
        try {
            value = store().get(region, namespace, key);
            if (!type.isInstance(value)) {
                throw new Failure(ErrorCode.UnknowDataError,
                        String.format("Value of key %s is not a %s", key, type.getSimpleName()));
            }
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        answer(callback, value);
    }

    @SuppressWarnings("unchecked")
    private static void answer(GetResultCallback callback, Object value) {
        callback.onSuccess(value);
    }

    @Implementation
    protected static void deleteExpiredData(String region, String namespace, String clientId, String accessToken,
                                            int limit, GetResultCallback callback) {
        final Object[] deleted;
        try {
            deleted = store().deleteExpired(region, namespace, limit);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        answer(callback, deleted);
    }

    @Implementation
    protected static void remove(String region, String namespace, String clientId, String accessToken,
                                 String key, String metricEvent, ResultCallback callback) {
        try {
            store().remove(region, namespace, key);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static void removeNamespace(String region, String namespace, String clientId, String accessToken,
                                          String metricEvent, ResultCallback callback) {
        try {
            store().removeNamespace(region, namespace);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static boolean removeRegion(String clientId, String accessToken, String region) {
        try {
            store().removeRegion(region);
            return true;
        } catch (Failure f) {
            return false;
        }
    }

    @Implementation
    protected static void removeRegionV2(String clientId, String accessToken, String region,
                                         ResultCallback callback) {
        try {
            store().removeRegion(region);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected static boolean contains(String region, String namespace, String clientId, String accessToken,
                                      String key, String metricEvent) {
        try {
            return store().contains(region, namespace, key);
        } catch (Failure f) {
            return false;
        }
    }

    @Implementation
    protected static void containsV2(String region, String namespace, String clientId, String accessToken,
                                     String key, String metricEvent, ContainsResultCallback callback) {
        final boolean contains;
        try {
            contains = store().contains(region, namespace, key);
        } catch (Failure f) {
            callback.onFailure(f.code, f.getMessage());
            return;
        }
        callback.onSuccess(contains);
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
