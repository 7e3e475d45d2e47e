package com.amazon.alexa.datastore.service;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.amazon.alexa.datastore.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.callback.CreateNamespaceCallback;
import com.amazon.alexa.datastore.callback.DataExpiryListener;
import com.amazon.alexa.datastore.callback.DataNotificationListener;
import com.amazon.alexa.datastore.callback.GetResultCallback;
import com.amazon.alexa.datastore.callback.ResultCallback;
import com.amazon.alexa.datastore.callback.SubscriptionResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.configuration.ArcusServiceWrapper;
import com.amazon.alexa.datastore.crypto.FileBackedKeyStore;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.crypto.KeyProviderUtils;
import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCContainsResultCallback;
import com.amazon.alexa.datastore.service.client.IPCCreateNamespaceResultCallback;
import com.amazon.alexa.datastore.service.client.IPCDataExpiryListener;
import com.amazon.alexa.datastore.service.client.IPCDataNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCRemoveResultCallback;
import com.amazon.alexa.datastore.service.client.IPCSubscriptionResultCallback;
import com.amazon.alexa.datastore.service.client.IPCUnsubscribeResultCallback;
import com.amazon.alexa.datastore.service.utils.MetricUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Service-side binder stub for IDataStore. Every operation logs, usually opens a metric event for
 * the region, adapts the IPC callback through CallbackWrapper, and delegates to
 * DataStoreNativeWrapper. Methods without a suffix are deprecated forms that forward to the _v1
 * methods with fixed credentials.
 */
public class DataStoreServiceImpl extends IDataStore.Stub {
    private static final String TAG = DataStoreServiceImpl.class.getName();
    /**
     * These literals are sent as the access token and client id by the deprecated overloads that
     * take no credentials.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String CLIENT_ID = "client_id";
    private Context mContext;
    private DataStoreNativeWrapper mDataStoreNativeWrapper;
    private CallbackWrapper mCallbackWrapper;
    private KeyProvider mKeyProvider;
    private String mStorePath;
    private MetricsManager mMetricsManager;

    // Map of old notification type to new notification type
    private static final Map<Integer, Integer> oldToNewNotificationTypeMap;
    private static final Map<Integer, Integer> newToOldNotificationTypeMap;

    // Create the maps
    static {
        // The two maps must stay exact inverses: each old type maps to one new type, and that new
        // type maps back to the same old type. For example, old 0 becomes new 1 on subscribe, and
        // new 1 becomes old 0 again in newToOldNotificationTypeMap. Adding or changing a type
        // means editing both maps together.
        oldToNewNotificationTypeMap = new HashMap<>();
        newToOldNotificationTypeMap = new HashMap<>();
        oldToNewNotificationTypeMap.put(0, 1);
        oldToNewNotificationTypeMap.put(1, 4);
        oldToNewNotificationTypeMap.put(2, 2);
        oldToNewNotificationTypeMap.put(3, 0);
        // -1 marks invalid input and maps to itself in both directions.
        oldToNewNotificationTypeMap.put(-1, -1); // Invalid input

        newToOldNotificationTypeMap.put(1, 0);
        newToOldNotificationTypeMap.put(4, 1);
        newToOldNotificationTypeMap.put(2, 2);
        newToOldNotificationTypeMap.put(0, 3);
        newToOldNotificationTypeMap.put(-1, -1); // Invalid input
    }

    public DataStoreServiceImpl(Context context) {
        this(context, new MetricsManager(context));
    }

    @VisibleForTesting
    DataStoreServiceImpl(final Context context, final MetricsManager metricsManager) {
        this.mContext = context;
        this.mDataStoreNativeWrapper = new DataStoreNativeWrapper();
        this.mCallbackWrapper = new CallbackWrapper();
        // The store path is the application's private data directory, read once at construction.
        this.mStorePath = mContext.getApplicationInfo().dataDir;
        this.mMetricsManager = metricsManager;
        this.mMetricsManager.init();
    }

    @VisibleForTesting
    ArcusServiceWrapper createArcusWrapperInstance(final Context context) {
        // Returns a new wrapper on every call, kept separate so tests can replace construction.
        return new ArcusServiceWrapper(context);
    }

    @VisibleForTesting
    MetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    @VisibleForTesting
    CallbackWrapper getCallbackWrapper() {
        return mCallbackWrapper;
    }

    /**
     * Sets the mDataStoreNativeWrapper to the provided value.
     *
     * @param dataStoreNativeWrapper A DataStoreNativeWrapper instance to set.
     */
    @VisibleForTesting
    protected void setDataStoreNativeWrapper(DataStoreNativeWrapper dataStoreNativeWrapper) {
        this.mDataStoreNativeWrapper = dataStoreNativeWrapper;
    }

    /**
     * Subscribe listener for callbacks when a key is changed or deleted.
     *
     * @param clientId   The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param listener The callback listener for updates on the subscribed key.
     */
    @Override
    public void subscribe_v1(final String region, final String namespace,
                             final String clientId, final String accessToken,
                             final String key, final int type,
                             final boolean enableFlush,
                             final IPCSubscriptionResultCallback subscriptionCallback,
                             final IPCDataNotificationListener listener) {
        Log.d(TAG, String.format("subscribe API call for region: %s, namespace: %s and key: %s", region,
                namespace, key));
        // This path and unsubscribe_v2 fetch the wrapper through getCallbackWrapper(), while the
        // other APIs read mCallbackWrapper directly. Overriding getCallbackWrapper() therefore
        // only changes these calls.
        final SubscriptionResultCallback subscriptionResultCallback
                =  getCallbackWrapper().getSubscriptionResultCallback(subscriptionCallback,
                    getMetricsManager());
        // Only the v1 listener gets the new-to-old map, paired with the old-to-new conversion of
        // the requested type below. That keeps the v1 client working in the old numbering on both
        // the request and the notification side.
        final DataNotificationListener dataNotificationListener =
                getCallbackWrapper().getDataNotificationListener(listener, getMetricsManager(),
                        newToOldNotificationTypeMap);

        // Unknown old types get no map entry and would come back as null, so they fall through to
        // -1, the same value the explicit -1 entry yields. The native layer therefore always
        // receives a mapped value or -1, never a raw old type.
        Integer notificationType = oldToNewNotificationTypeMap.get(type);
        if (notificationType == null) {
            notificationType = -1;
        }

        mDataStoreNativeWrapper.subscribe(region, namespace, clientId, accessToken, key, notificationType,
                subscriptionResultCallback, dataNotificationListener);
    }

    @Override
    public void subscribe_v2(final String region, final String namespace,
                             final String clientId, final String accessToken,
                             final String key, final int notificationType,
                             final IPCSubscriptionResultCallback subscriptionCallback,
                             final IPCNotificationListener listener) {
        Log.d(TAG, String.format("Subscribe v2 API call for region: %s, namespace: %s and key: %s",
                region, namespace, key));
        final SubscriptionResultCallback subscriptionResultCallback
                =  getCallbackWrapper().getSubscriptionResultCallback(subscriptionCallback,
                getMetricsManager());
        final DataNotificationListener dataNotificationListener =
                getCallbackWrapper().getDataNotificationListener(listener, getMetricsManager());

        // Unlike subscribe_v1, the type is passed through unchanged. v2 callers already use the
        // new numbering, and no -1 substitution happens here.
        mDataStoreNativeWrapper.subscribe(region, namespace, clientId, accessToken, key, notificationType,
                subscriptionResultCallback, dataNotificationListener);
    }

    /**
     * Unsubscribe from getting events on the subscription.
     *
     * @param clientId   The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param subscriptionId The subscriptionId returned by the subscribe api.
     * @return True, if unsubscribe was successful else False.
     */
    @Override
    public boolean unsubscribe_v1(final String clientId,
                                  final String accessToken,
                                  final String subscriptionId) {
        // This older unsubscribe returns the native result synchronously and publishes no metrics,
        // unlike unsubscribe_v2, which reports through a callback.
        Log.d(TAG, String.format("unsubscribe API call for subscriptionID: %s", subscriptionId));
        return mDataStoreNativeWrapper.unsubscribe(clientId, accessToken, subscriptionId);
    }

    @Override
    public void unsubscribe_v2(final String clientId,
                                  final String accessToken,
                                  final String subscriptionId,
                                  final IPCUnsubscribeResultCallback callback) {
        Log.d(TAG, String.format("unsubscribe API call for clientId: %s subscriptionID: %s",
                clientId, subscriptionId));
        final ResultCallback unsubscribeResultCallback =
                getCallbackWrapper().getUnsubscribeResultCallback(callback, getMetricsManager());
        mDataStoreNativeWrapper.unsubscribe(clientId, accessToken, subscriptionId, unsubscribeResultCallback);
    }

    /**
     * Connect api for data store to open store for a particular region.
     *
     * @param clientId   The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param dataExpiryListener The callback which sends client a notification when expired data is detected for a clientId
     */
    @Override
    public void connect(String clientId, String accessToken, String region, IPCDataExpiryListener dataExpiryListener) {
        Log.d(TAG, String.format("connect API call for region: %s", region));
        // The start time is captured before the metric event and callbacks are built, so the
        // connect latency also includes that setup.
        final long startTime = System.currentTimeMillis();
        final String metricsEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        DataExpiryListener expiryListener = null;
        // A null expiry listener from the client is passed to native as null, so connect works
        // without expiry notifications.
        if (dataExpiryListener != null) {
            expiryListener = mCallbackWrapper.getExpiryCallback(dataExpiryListener, getMetricsManager());
        }
        final ResultCallback connectClientCallback =
                mCallbackWrapper.getConnectCallback(getMetricsManager(), metricsEvent,
                        startTime, "DS_ConnectAPI_Latency", "DS_ConnectAPI_Success");
        mDataStoreNativeWrapper.connect(clientId, accessToken, region, metricsEvent, expiryListener, connectClientCallback);
    }

    /**
     * Creating a CreateNamespace.
     *
     * @param clientId   The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param createNamespaceCallback The callback to get exceptions if they occur
     */
    @Override
    public void createNamespace(final String clientId, final String accessToken, final String region,
                                final String namespace,
                                final IPCCreateNamespaceResultCallback createNamespaceCallback) {
        Log.d(TAG, String.format("creatingNamespace API call for region: %s and namespace: %s",
                region, namespace));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final CreateNamespaceCallback createNamespaceResultCallback =
                mCallbackWrapper.getCreateNamespaceCallback(createNamespaceCallback,
                        getMetricsManager(), metricEvent, System.currentTimeMillis(),
                        "DS_CreateNamespaceAPI_Latency", "DS_CreateNamespaceAPI_Success");
        // This goes straight to the static DataStoreNativeClient instead of
        // mDataStoreNativeWrapper. A wrapper installed through setDataStoreNativeWrapper therefore
        // does not intercept namespace creation.
        DataStoreNativeClient.createNamespace(clientId, accessToken, region, namespace, metricEvent, null, createNamespaceResultCallback);
    }

    /**
     * Put API to store a string in the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param value  The object being stored
     * @param ttlInSecond The expire time (in seconds) for the object being stored.
     * @param optCondition A condition as specified by optionalCondition for write option AT_VERSION.
     *                     Pass an empty string for other write options.
     * @param writeOption A string to specify the write option. Pass an empty string to specify
     *                    the default write option.
     * @param metadata A string to specify metadata for the object being stored.
     * @param putCallback The callback to get exceptions if they occur and version of the object stored.
     */
    @Override
    public void putString(final String region,
                          final String namespace,
                          final String clientId,
                          final String accessToken,
                          final String key,
                          final String value,
                          final int ttlInSecond,
                          final String metadata,
                          final String writeOption,
                          final String optCondition,
                          final IPCPutResultCallback putCallback) {
        Log.d(TAG, String.format("putString API call for region: %s, namespace: %s, key: %s and value: %s",
                region, namespace, key, value));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        // The latency start is taken when the callback is built, just before the native call, so
        // the reported latency covers the native put up to the callback. Each value type uses its
        // own metric names.
        final ResultCallback resultCallback =
                mCallbackWrapper.getPutCallback(putCallback, getMetricsManager(),
                metricEvent, System.currentTimeMillis(), "DS_PutStringAPI_Latency", "DS_PutStringAPI_Success");
        mDataStoreNativeWrapper.putString(region,
                namespace,
                clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent, resultCallback);
    }

    /**
     * Put API to store an integer in the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param value  The integer being stored
     * @param ttlInSecond The expire time (in seconds) for the object being stored.
     * @param optCondition A condition as specified by optionalCondition for write option AT_VERSION.
     *                     Pass an empty string for other write options.
     * @param writeOption A string to specify the write option. Pass an empty string to specify
     *                    the default write option.
     * @param metadata A string to specify metadata for the object being stored.
     * @param putCallback The callback to get exceptions if they occur and version of the object stored.
     */
    @Override
    public void putInt(final String region,
                          final String namespace,
                          final String clientId,
                          final String accessToken,
                          final String key,
                          final int value,
                          final int ttlInSecond,
                          final String metadata,
                          final String writeOption,
                          final String optCondition,
                          final IPCPutResultCallback putCallback) {
        Log.d(TAG, String.format("putInt API call for region: %s, namespace: %s, key: %s and value: %d",
                region, namespace, key, value));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final ResultCallback putIntCallback = mCallbackWrapper.getPutCallback(putCallback,
                getMetricsManager(), metricEvent, System.currentTimeMillis(),
                "DS_PutIntAPI_Latency", "DS_PutIntAPI_Success");
        mDataStoreNativeWrapper.putInt(region,
                namespace,
                clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent, putIntCallback);
    }

    /**
     * Put API to store a boolean in the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param value  The boolean being stored
     * @param ttlInSecond The expire time (in seconds) for the object being stored.
     * @param optCondition A condition as specified by optionalCondition for write option AT_VERSION.
     *                     Pass an empty string for other write options.
     * @param writeOption A string to specify the write option. Pass an empty string to specify
     *                    the default write option.
     * @param metadata A string to specify metadata for the object being stored.
     * @param putCallback The callback to get exceptions if they occur and version of the object stored.
     */
    @Override
    public void putBoolean(final String region,
                          final String namespace,
                          final String clientId,
                          final String accessToken,
                          final String key,
                          final boolean value,
                          final int ttlInSecond,
                          final String metadata,
                          final String writeOption,
                          final String optCondition,
                          final IPCPutResultCallback putCallback) {
        Log.d(TAG, String.format("putBoolean API call for region: %s, namespace: %s, key: %s and value: %s",
                region, namespace, key, value));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final ResultCallback putBoolCallback = mCallbackWrapper.getPutCallback(putCallback,
                getMetricsManager(), metricEvent, System.currentTimeMillis(),
                "DS_PutBoolAPI_Latency", "DS_PutBoolAPI_Success");
        mDataStoreNativeWrapper.putBoolean(region,
                namespace,
                clientId,
                accessToken, key, value, ttlInSecond, metadata, writeOption, optCondition, metricEvent, putBoolCallback);
    }

    /**
     * Get Int API to get an integer from the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     */
    @Override
    public void getInt_v1(final String region,
                          final String namespace,
                          final String clientId,
                          final String accessToken,
                          final String key,
                          final IPCGetResultCallback getResultCallback) {
        Log.d(TAG, String.format("getInt API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final GetResultCallback<Integer> nativeGetResultCallback = mCallbackWrapper.getGetIntCallback(getResultCallback,
                getMetricsManager(), metricEvent, System.currentTimeMillis(), "DS_GetIntAPI_Latency", "DS_GetIntAPI_Success");
        mDataStoreNativeWrapper.getInt(region, namespace, clientId, accessToken, key, metricEvent, nativeGetResultCallback);
    }

    /**
     * Get Boolean API to get a boolean from the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     */
    @Override
    public void getBoolean_v1(final String region,
                          final String namespace,
                          final String clientId,
                          final String accessToken,
                          final String key,
                          final IPCGetResultCallback getResultCallback) {
        Log.d(TAG, String.format("getBoolean API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final GetResultCallback<Boolean> nativeGetResultCallback =
                mCallbackWrapper.getGetBooleanCallback(getResultCallback, getMetricsManager(), metricEvent,
                System.currentTimeMillis(), "DS_GetBoolAPI_Latency", "DS_GetBoolAPI_Success");
        mDataStoreNativeWrapper.getBoolean(region, namespace, clientId, accessToken, key, metricEvent, nativeGetResultCallback);
    }

    /**
     * Get String API to get a string from the data store for a particular key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     *
     */
    @Override
    public void getString_v1(final String region,
                             final String namespace,
                             final String clientId,
                             final String accessToken, final String key,
                             final IPCGetResultCallback getResultCallback) {
        Log.d(TAG, String.format("getString API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final GetResultCallback<String> nativeGetResultCallback = mCallbackWrapper.getGetStringCallback(getResultCallback,
                getMetricsManager(), metricEvent, System.currentTimeMillis(), "DS_GetStringAPI_Latency", "DS_GetStringAPI_Success");
        mDataStoreNativeWrapper.getString(region, namespace, clientId, accessToken, key, metricEvent, nativeGetResultCallback);
    }

    /**
     * GetAllAPI to get all the string values from data store in a particular namespace.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     *
     */
    @Override
    public void getAll_v1(final String region,
                       final String namespace,
                       final String clientId,
                       final String accessToken,
                       final IPCGetResultCallback getResultCallback) {
        Log.d(TAG, String.format("getAll API call for region:%s and namespace:%s", region, namespace));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        // Raw GetResultCallback: the element type of the all-values result is not fixed at this
        // layer.
        final GetResultCallback nativeGetResultCallback = mCallbackWrapper.getGetAllCallback(getResultCallback,
                getMetricsManager(), metricEvent, System.currentTimeMillis(), "DS_GetAllAPI_Latency", "DS_GetAllAPI_Success");
        mDataStoreNativeWrapper.getAll(region, namespace, clientId, accessToken, metricEvent, nativeGetResultCallback);
    }

    /**
     * Contains API to check if the data store contains a particular Key.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     *
     */
    @Override
    public boolean contains_v1(final String region,
                               final String namespace,
                               final String clientId, final String accessToken,
                               final String key) {
        Log.d(TAG, String.format("contains API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final long startTime = System.currentTimeMillis();
        final boolean result =  mDataStoreNativeWrapper.contains(region, namespace, clientId, accessToken, key, metricEvent);
        // contains_v1 is synchronous and has no separate error path. A false result, including a
        // key that is simply absent, is published as a failure metric.
        if (result) {
            MetricUtils.publishSuccessMetrics(getMetricsManager(), metricEvent,
                    startTime, "DS_ContainsAPI_Latency", "DS_ContainsAPI_Success");
        } else {
            MetricUtils.publishFailureMetrics(getMetricsManager(), metricEvent,
                    startTime, "DS_ContainsAPI_Latency", "DS_ContainsAPI_Success");
        }
        return result;
    }

    /**
     * GetAllNamespaceNames to get all the namespace name values from data store
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     *
     */
    @Override
    public void getAllNamespaces(String region,
                                 String clientId,
                                 String accessToken,
                                 IPCGetResultCallback getResultCallback) {
        Log.d(TAG, String.format("getAllNamespaces API call for region:%s", region));
        // No metric event is created for this call, and the callback gets only the metrics
        // manager, with no latency or success names.
        final GetResultCallback nativeGetResultCallback = mCallbackWrapper.getGetAllNamespacesCallback(getResultCallback,
                getMetricsManager());
        mDataStoreNativeWrapper.getAllNamespaces(region, clientId, accessToken, nativeGetResultCallback);
    }

    /**
     * Remove API to delete a key from the DataStore.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     */
    @Override
    public void remove_v1(final String region,
                       final String namespace,
                       final String clientId,
                       final String accessToken,
                       final String key,
                       final IPCRemoveResultCallback removeCallback) {
        Log.d(TAG, String.format("remove API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final long startTime = System.currentTimeMillis();
        final ResultCallback removeResultCallback =
                mCallbackWrapper.getRemoveCallback(removeCallback, getMetricsManager(), metricEvent,
                        startTime, "DS_RemoveKeyAPI_Latency", "DS_RemoveKeyAPI_Success");
        // The remove result reaches the client only through the callback. This method returns
        // nothing.
        mDataStoreNativeWrapper.remove(region, namespace, clientId, accessToken, key, metricEvent, removeResultCallback);
    }

    /**
     * DeleteExpiredData to remove all keys that are past their TTL.
     *
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param limit A limit on the number of elements to be removed in the given operation
     */
    @Override
    public void deleteExpiredData_v1(String region, String namespace,
                                  String clientId, String accessToken,
                                  int limit, IPCGetResultCallback callback) {
        Log.d(TAG, String.format("deleteExpiredData API call for region:%s, namespace:%s ", region, namespace));
        // The callback is built without the metrics manager, so expired-data deletion publishes no
        // metrics from this layer.
        final GetResultCallback deleteExpiredCallback = mCallbackWrapper.getDeleteExpiredDataCallback(callback);
        // The limit is passed to native unchanged. This layer does not validate its range.
        mDataStoreNativeWrapper.deleteExpiredData(region, namespace, clientId, accessToken, limit, deleteExpiredCallback);
    }

    /**
     * Remove Namespace API to delete a namespace from the DataStore.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     */
    @Override
    public void removeNamespace_v1(String region, String namespace, String clientId, String accessToken, IPCRemoveResultCallback removeCallback) {
        Log.d(TAG, String.format("removeNamespace API call for region:%s, namespace:%s", region, namespace));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final long startTime = System.currentTimeMillis();
        // This uses the same remove-callback factory as remove_v1 but records under the purge
        // metric names, so key and namespace removals are counted separately.
        final ResultCallback removeResultCallback =
                mCallbackWrapper.getRemoveCallback(removeCallback, getMetricsManager(), metricEvent,
                        startTime, "DS_PurgeAPI_Latency", "DS_PurgeAPI_Success");
        mDataStoreNativeWrapper.removeNamespace(region, namespace, clientId, accessToken, metricEvent, removeResultCallback);
    }

    /**
     * Disconnect API from the data store for a particular region.
     *
     * @param clientId The clientId for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     */
    @Override
    public void disconnect(String clientId, String region) {
        Log.d(TAG, String.format("disconnect API call for region:%s", region));
        final long startTime = System.currentTimeMillis();
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        mDataStoreNativeWrapper.disconnect(clientId, region, metricEvent);
        // Success metrics are published unconditionally once the native disconnect returns,
        // because this path has no failure result to inspect. Death recipients from
        // registerProcessDeath also come through here.
        MetricUtils.publishSuccessMetrics(getMetricsManager(), metricEvent,
                startTime, "DS_DisconnectAPI_Latency", "DS_DisconnectAPI_Success");
    }

    /**
     * Purge all of DataStore for a particular region.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     */
    @Override
    public boolean removeRegion_v1(final String clientId,
                                final String accessToken,
                                final String region) {
        Log.d(TAG, String.format("removeRegion API call for region:%s", region));
        // Synchronous and unmetered. The native result is returned as is.
        return mDataStoreNativeWrapper.removeRegion(clientId, accessToken, region);
    }

    /**
     * ContainsV2 API to determine if a key is present in the store.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param key The string which is used to identify a particular value in the store.
     * @param containsResultCallback The callback object that receives the contains result.
     */
    @Override
    public void contains_v2(String region, String namespace, String clientId, String accessToken, String key, IPCContainsResultCallback containsResultCallback) {
        Log.d(TAG, String.format("contains API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricEvent = getMetricsManager().
                createEmptyMetricEvent(DataStoreIngress.JavaService.name(), region);
        final long startTime = System.currentTimeMillis();
        // Only a latency metric name is supplied here. Unlike contains_v1, the outcome is reported
        // through the callback instead of a returned boolean.
        final ContainsResultCallback containsResultCallbackObject = mCallbackWrapper.getContainsCallback(
                containsResultCallback, getMetricsManager(), metricEvent, startTime, "DS_ContainsAPI_Latency");
        mDataStoreNativeWrapper.containsV2(region, namespace, clientId, accessToken, key, metricEvent, containsResultCallbackObject);
    }

    /**
     * RemoveRegion to remove all data for the provided region.
     *
     * @param clientId The clientId for the data store client.
     * @param accessToken The accessToken for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     */
    @Override
    public void removeRegion_v2(String clientId, String accessToken, String region, IPCRemoveResultCallback removeCallback) {
        Log.d(TAG, String.format("removeRegion API call for region:%s", region));
        // The callback is built without the metrics manager or a metric event, so region removal
        // through v2 publishes no metrics here.
        final ResultCallback removeRegionCallback = mCallbackWrapper.getRemoveRegionCallback(removeCallback);
        mDataStoreNativeWrapper.removeRegionV2(clientId, accessToken, region, removeRegionCallback);
    }


    /**
     * Deprecated, Get Int API to get an integer from the data store for a particular key where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param getResultCallback The callback object contains callback function.
     */
    @Override
    public void getInt(String region, String namespace, String key, IPCGetResultCallback getResultCallback) {
        getInt_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key, getResultCallback);
    }

    /**
     * Deprecated, Get Boolean API to get a boolean from the data store for a particular key where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param getResultCallback The callback object contains callback function.
     */
    @Override
    public void getBoolean(String region, String namespace, String key, IPCGetResultCallback getResultCallback) {
        getBoolean_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key, getResultCallback);
    }

    /**
     * Deprecated, Get String API to get a string from the data store for a particular key where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param getResultCallback The callback object contains callback function.
     */
    @Override
    public void getString(String region, String namespace, String key, IPCGetResultCallback getResultCallback) {
        getString_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key, getResultCallback);
    }

    /**
     * Deprecated, GetAllAPI to get all the string values from data store in a particular namespace where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param getResultCallback The callback object contains callback function.
     */
    @Override
    public void getAll(String region, String namespace, IPCGetResultCallback getResultCallback) {
        getAll_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, getResultCallback);
    }

    /**
     * Deprecated, Contains API to check if the data store contains a particular key where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     */
    @Override
    public boolean contains(String region, String namespace, String key) {
        // Inherits the v1 metric rule: a missing key is recorded as a failure.
        return contains_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key);
    }

    /**
     * Deprecated, Remove API to delete a key from the DataStore where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     */
    @Override
    public void remove(String region, String namespace, String key, IPCRemoveResultCallback removeCallback) {
        remove_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key, removeCallback);
    }

    /**
     * Deprecated, DeleteExpiredData to remove all keys that are past their TTL with clientId client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param limit A limit on the number of elements to be removed in the given operation
     */
    @Override
    public void deleteExpiredData(String region, String namespace, int limit, IPCGetResultCallback callback) {
        deleteExpiredData_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, limit, callback);
    }

    /**
     * Deprecated, Remove Namespace API to delete a namespace from the DataStore with clientId client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     */
    @Override
    public void removeNamespace(String region, String namespace, IPCRemoveResultCallback removeCallback) {
        removeNamespace_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, removeCallback);
    }

    /**
     * Deprecated, Purge all of DataStore for a particular region where accessToken is access_token.
     *
     * @param clientId The clientId for the data store client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     */
    @Override
    public boolean removeRegion(String clientId, String region) {
        // This overload keeps the caller's clientId and replaces only the access token with the
        // fixed literal.
        return removeRegion_v1(clientId, ACCESS_TOKEN, region);
    }

    /**
     * Deprecated, Subscribe listener for callbacks when a key is changed or deleted. Where clientId is client_id
     * and accessToken is access_token.
     *
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     * @param namespace The string which is used to identify a 'bucket'. For example "SampleBucket"
     * @param key    The string which is used to identify a particular value in the store.
     * @param listener The callback listener for updates on the subscribed key.
     */
    @Override
    public void subscribe(final String region, final String namespace,
                          final String key, final int type,
                          final boolean enableFlush,
                          final IPCSubscriptionResultCallback subscriptionCallback,
                          final IPCDataNotificationListener listener) {
        // Forwards to subscribe_v1, so the old-to-new type mapping applies here as well.
        subscribe_v1(region, namespace, CLIENT_ID, ACCESS_TOKEN, key, type, enableFlush, subscriptionCallback, listener);
    }

    /**
     * Deprecated, Unsubscribe from getting events on the subscription. Where clientId is client_id
     * and accessToken is access_token.
     *
     * @param subscriptionId The subscriptionId returned by the subscribe api.
     */
    @Override
    public boolean unsubscribe(final String subscriptionId) {
        // Both credentials are replaced with the fixed literals. Only the subscription id comes
        // from the caller.
        return unsubscribe_v1(CLIENT_ID, ACCESS_TOKEN, subscriptionId);
    }


    /**
     * Registers a death recipient that cleans up the client's subscriptions and disconnects it when its process dies.
     *
     * @param clientDeathListener The binder of the client whose death is watched.
     * @param clientId The id for the client.
     * @param region The string which is used to identify an endpoint. For example "SampleEndpoint"
     */
    @Override
    public void registerProcessDeath(final IBinder clientDeathListener,
                                     final String region,
                                     final String clientId) {
        try {
            // Each call links a new anonymous recipient. Registering the same binder twice makes
            // both recipients run the cleanup and disconnect when the client dies. If the binder
            // is already dead, linkToDeath throws RemoteException and no cleanup is registered
            // from this call.
            clientDeathListener.linkToDeath(new IBinder.DeathRecipient() {
                public void binderDied() {
                    Log.w(TAG, String.format(
                            "Binder connection is dead for region: %s and clientId: %s", region, clientId));
                    MetricUtils.publishLongMetric(getMetricsManager(), "DS_ClientDeath_Count", 0);
                    // Stale subscriptions for the client are cleared before the region is
                    // disconnected, so they are removed while the connection for the region is
                    // still open.
                    cleanStaleSubscription(clientId);
                    disconnect(clientId, region);
                    // The recipient removes its own registration after cleanup, so the dead binder
                    // no longer holds it.
                    clientDeathListener.unlinkToDeath(this, 0);
                }
            }, 0);
        } catch (RemoteException e) {
            // A failed link means the client's death will not trigger cleanup, so this is logged
            // at the highest level instead of being rethrown to the caller.
            Log.wtf(TAG, String.format(
                            "Unable to link death recipient for region: %s and clientId: %s ",
                            region, clientId), e);
        }
    }

    @Override
    public void registerProcessDeath_v2(final IBinder clientDeathListener,
                                     final String clientId) {
        try {
            // Unlike registerProcessDeath, this variant has no region, so it only clears the
            // client's subscriptions and never calls disconnect.
            clientDeathListener.linkToDeath(new IBinder.DeathRecipient() {
                public void binderDied() {
                    Log.w(TAG, String.format(
                            "Binder connection is dead for clientId: %s", clientId));
                    MetricUtils.publishLongMetric(getMetricsManager(), "DS_ClientDeath_Count", 0);
                    cleanStaleSubscription(clientId);
                    clientDeathListener.unlinkToDeath(this, 0);
                }
            }, 0);
        } catch (RemoteException e) {
            Log.wtf(TAG, String.format(
                    "Unable to link death recipient for clientId: %s ",
                    clientId), e);
        }
    }

    @VisibleForTesting
    @Deprecated
    protected FileBackedKeyStore getFileBackedKeyStore(String keystoreAlias) {
        // Builds a new key store for the alias on every call. Nothing is cached.
        return new FileBackedKeyStore(mContext, keystoreAlias);
    }

    /**
     * The key provider is created lazily, under the instance lock so concurrent binder threads
     * build it only once. If KeyProviderUtils returns null, the field stays null and the next call
     * tries again.
     */
    synchronized public KeyProvider getKeyProviderCallback() {
        if (mKeyProvider == null) {
            mKeyProvider = KeyProviderUtils.getKeyProviderCallback(this.mContext);
        }
        return mKeyProvider;
    }

    void cleanStaleSubscription(String clientId) {
        // Subscriptions are dropped by client id alone, across all regions and namespaces the
        // native layer tracks for that client.
        mDataStoreNativeWrapper.cleanStaleSubscription(clientId);
    }

}
