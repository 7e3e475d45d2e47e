/*
 * Client-side access to an IPC data store service: a static connect call binds to the service and,
 * once bound, hands the caller a connected instance whose methods store, read, test, remove and
 * subscribe to String, Integer and Boolean values grouped by region, namespace and key. Most
 * operations check the callback, then the service handle, then their arguments, take a fresh trace
 * id from a per-client counter, wrap the caller's callback in an IPC callback built by
 * CallbackWrapper, and return the trace id at once while the result arrives later. Failures found
 * before the IPC call are delivered on a new thread after a short delay, while a RemoteException
 * is reported synchronously on the calling thread. Subscriptions share one map from trace id to
 * the subscription ids the service returns; unsubscribe, removeAllSubscriptions and disconnect
 * drain it. After disconnect clears the service handle, operations fail with the connection error.
 */
package com.amazon.alexa.datastore.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.client.callback.ConnectionCallback;
import com.amazon.alexa.datastore.client.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.client.callback.CreateNamespaceResultCallback;
import com.amazon.alexa.datastore.client.callback.DisconnectCallback;
import com.amazon.alexa.datastore.client.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.callback.NotificationListener;
import com.amazon.alexa.datastore.client.callback.PutResultCallback;
import com.amazon.alexa.datastore.client.callback.RemoveResultCallback;
import com.amazon.alexa.datastore.client.callback.UnsubscribeResultCallback;
import com.amazon.alexa.datastore.client.error.DataStoreError;
import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.client.utils.validation.ArgumentValidatorUtils;
import com.amazon.alexa.datastore.service.client.DataStoreServiceClient;
import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCContainsResultCallback;
import com.amazon.alexa.datastore.service.client.IPCCreateNamespaceResultCallback;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCRemoveResultCallback;
import com.amazon.alexa.datastore.service.client.IPCSubscriptionResultCallback;
import com.amazon.alexa.datastore.service.client.IPCUnsubscribeResultCallback;
import com.amazon.alexa.datastore.service.client.callback.ServiceConnectionCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Instances come from the bind success path of connect or from the package-private constructor.
 * Each holds one service handle, its client id and its own trace counter, so trace ids are
 * distinct within one instance but not across instances.
 */
public class DataStoreClient {

    private static final String TAG = DataStoreClient.class.getName();
    /**
     * Prefix of the client id sent with every IPC call; a package named my.app gives
     * DEVICEAPP_my.app.
     */
    private static final String DEVICEAPP = "DEVICEAPP_";
    /**
     * One shared error object for put values other than String, Integer or Boolean and for get
     * callbacks whose type argument is none of these.
     */
    private static final DataStoreError UNSUPPORTED_DATA_ERROR =
            new DataStoreError(DataStoreError.ErrorCode.UnsupportedData, "Invalid or Unsupported data type.");
    /**
     * Start of the invalid-argument message; the comma-joined names of the bad parameters follow,
     * as in "...: region, key".
     */
    public static final String ARGUMENT_VALIDATION_ERROR_STRING = "Null, empty or invalid argument: ";
    /**
     * Parameter names used in the invalid-argument messages built by the validate methods.
     */
    public static final String KEYS = "keys";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String REGION = "region";
    public static final String NAMESPACE = "namespace";
    public static final String KEY = "key";
    public static final String CALLBACK = "callback";
    public static final String DEFAULT_NAMESPACE = "default";
    /**
     * Returned instead of a trace id when the callback is null, since no failure can then be
     * delivered; connect also uses it as the trace id for a null context.
     */
    public static final int NEGATIVE_TOKEN = -1;
    public static final String DATA_STORE_URI = "dataStoreUri";
    public static final String COMMA = ", ";
    /**
     * Formatted with the operation name, as in "Remote exception occurred while performing 'put
     * int' operation".
     */
    public static final String REMOTE_EXCEPTION_MESSAGE = "Remote exception occurred while performing '%s' operation";
    /**
     * Passed as the etag argument of every put; its value is null.
     */
    private static final String ETAG = null;
    /**
     * Fixed value sent in the access token slot of every IPC call.
     */
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * Character class for 0 to 511 letters, digits, colons, underscores, dots and hyphens, shared
     * by both namespace patterns.
     */
    private static final String NAMESPACE_REGEX = "[a-zA-Z0-9:_.-]{0,511}";
    /**
     * Namespace pattern for key-level calls (put, get, contains, remove): the lookahead rejects a
     * name starting with sqlite_, and the rest allows 0 to 511 characters, a leading underscore
     * included.
     */
    private static final Pattern NAMESPACE_PATTERN_FOR_OBJECT_MODIFICATION
            = Pattern.compile(String.format("(?!sqlite_)%s", NAMESPACE_REGEX));
    /**
     * Namespace pattern for namespace-level calls (createNamespace, getAll, removeNamespace,
     * subscribe): one required first character that may not be an underscore, then 0 to 511 more,
     * so 1 to 512 characters, with a sqlite_ prefix rejected. For example, _tmp fits the key-level
     * pattern but not this one.
     */
    private static final Pattern NAMESPACE_PATTERN_FOR_NAMESPACE_MODIFICATION
            = Pattern.compile(String.format("(?!sqlite_)[a-zA-Z0-9:.-]%s", NAMESPACE_REGEX));
    /**
     * Sent when the service handle is null, either because the client was built without one or
     * because disconnect cleared it.
     */
    public static final DataStoreError CONNECTION_ERROR =
            new DataStoreError(DataStoreError.ErrorCode.ConnectionError,
                    "Datastore IPC connection is not established. Please connect");
    /**
     * Delay before a pre-IPC failure is delivered on its own thread, so the callback normally
     * fires after the caller already holds the returned trace id.
     */
    private static final long DEFAULT_WAIT_TIME_MS = 50;

    /**
     * Builds the IPC callbacks that carry service results back to the caller's callbacks.
     */
    private CallbackWrapper mCallbackWrapper;
    private DataStoreServiceClient mDataStoreServiceClient;
    /**
     * Service handle for every operation; each public operation treats null as not connected and
     * reports CONNECTION_ERROR.
     */
    private IDataStore mDataStore;
    private String mClientID;
    private MetricsManager mMetricsManager;

    private String mRegion;
    /**
     * Set by onDisconnect and invoked by callDisconnectCallback.
     */
    private DisconnectCallback mDisconnectCallback;
    private Context mContext;

    /**
     * Source of trace ids; it starts at 0, so the first id handed out is 1.
     */
    AtomicInteger mTraceId = new AtomicInteger(0);
    /**
     * Written by the constructor, by disconnect and by callDisconnectCallback; read by isConnected
     * and disconnect.
     */
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    /**
     * Overridable factory for a metrics manager; the connect paths in this class build theirs
     * directly.
     */
    protected MetricsManager createMetricsManagerInstance(Context context) {
        return new MetricsManager(context);
    }

    protected MetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    /**
     * Reads the current handle from the service client; the constructor calls it, so an override
     * decides which handle a new client stores.
     */
    protected IDataStore getDataStore() {
        return mDataStoreServiceClient.getDataStore();
    }

    /**
     * Replaces the handle used by all later operations; null makes them fail with
     * CONNECTION_ERROR.
     */
    protected void setDatastore(IDataStore dataStore) {
        this.mDataStore = dataStore;
    }

    protected CallbackWrapper getCallbackWrapper() {
        return mCallbackWrapper;
    }

    /**
     * Map from a subscription trace id to the subscription ids the service returned for it. An
     * entry with an empty set exists from the moment getSubscriptionTraceId hands out the id;
     * onSuccess adds to it only while it is present; unsubscribe drops an empty entry itself and
     * otherwise passes the map to the unsubscribe callbacks.
     */
    final Map<Integer, Set<String>> traceIdVsSubscriptionId = new ConcurrentHashMap<>();

    /**
     * Package-private; the bind success path in bindAndConnectToService passes CONNECTED. The
     * handle is read from the service client here, so it reflects the binding at construction
     * time.
     */
    DataStoreClient(Context context,
                    ConnectionState connectionState,
                    DataStoreServiceClient dataStoreServiceClient,
                    MetricsManager metricsManager) {
        this.mContext = context;
        this.mDataStoreServiceClient = dataStoreServiceClient;
        this.mDataStore = getDataStore();
        this.mMetricsManager = metricsManager;
        this.mCallbackWrapper = new CallbackWrapper();
        this.mClientID = getClientID(mContext);
        this.mConnectionState = connectionState;
    }

    static String getClientID(Context context) {
        return DEVICEAPP + context.getPackageName();
    }

    /**
     * Each call returns the next counter value, so no two operations of one client share an id.
     */
    int getTraceId() {
        return mTraceId.incrementAndGet();
    }

    /**
     * Builds an InvalidArgumentError from the comma-joined parameter names, logs it and hands it
     * to sendFailure, so the callback runs later on another thread.
     */
    static void sendInvalidArgumentFailure(String invalidParameters, final int traceId, final Object callback) {
        String message = ARGUMENT_VALIDATION_ERROR_STRING + invalidParameters;
        DataStoreError error = new DataStoreError(DataStoreError.ErrorCode.InvalidArgumentError, message);
        Log.e(TAG, message);
        sendFailure(error, callback, traceId);
    }

    /**
     * Delivers a failure on a new thread after DEFAULT_WAIT_TIME_MS. The callback type is tested
     * in a fixed order and only the first matching interface is invoked; a null callback, or one
     * of none of these types, receives nothing. ConnectionCallback and UnsubscribeResultCallback
     * get no trace id.
     */
    private static void sendFailure(final DataStoreError dataStoreError, final Object callback, final int traceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the delay short; the failure is still delivered.
                    Thread.sleep(DEFAULT_WAIT_TIME_MS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interruption in thread sleep: ", e);
                }

                if (callback instanceof ConnectionCallback) {
                    ((ConnectionCallback) callback).onFailure(dataStoreError);
                } else if (callback instanceof NotificationListener) {
                    ((NotificationListener) callback).onFailure(dataStoreError, traceId);
                } else if (callback instanceof UnsubscribeResultCallback) {
                    ((UnsubscribeResultCallback) callback).onFailure(dataStoreError);
                } else if (callback instanceof PutResultCallback) {
                    ((PutResultCallback) callback).onFailure(dataStoreError, traceId);
                } else if (callback instanceof RemoveResultCallback) {
                    ((RemoveResultCallback) callback).onFailure(dataStoreError, traceId);
                } else if (callback instanceof GetResultCallback) {
                    ((GetResultCallback) callback).onFailure(dataStoreError, traceId);
                } else if (callback instanceof CreateNamespaceResultCallback) {
                    ((CreateNamespaceResultCallback) callback).onFailure(dataStoreError, traceId);
                } else if (callback instanceof ContainsResultCallback) {
                    ((ContainsResultCallback) callback).onFailure(dataStoreError, traceId);
                }
            }
        }).start();
    }

    /**
     * Public entry point. A null context is reported to the callback through sendFailure with
     * trace id -1; a null callback is only logged, since there is nowhere to report. Otherwise a
     * fresh service client and metrics manager are used.
     */
    public static void connect(Context context, ConnectionCallback connectionCallback) {
        if (isNull(context)) {
            sendInvalidArgumentFailure("context", NEGATIVE_TOKEN, connectionCallback);
            return;
        }

        if (isNull(connectionCallback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + "connectionCallback");
            return;
        }

        connect(context, connectionCallback, new DataStoreServiceClient(), new MetricsManager(context));
    }

    /**
     * Variant taking the service client and metrics manager from outside; the metrics manager is
     * initialised before the bind starts.
     */
    static void connect(Context context, ConnectionCallback connectionCallback,
                        DataStoreServiceClient dataStoreServiceClient, MetricsManager metricsManager) {

        Log.d(TAG, "Connect API call to establish IPC connection");
        metricsManager.init();
        bindAndConnectToService(connectionCallback, context, dataStoreServiceClient, metricsManager);
    }

    /**
     * Starts the bind and reports the outcome through connectionCallback. In both outcomes the
     * latency since startTime and a success flag are recorded under one metric event. A false
     * return from bindService reports an IPCError synchronously on the caller's thread; otherwise
     * the result comes later through the ServiceConnectionCallback.
     */
    private static void bindAndConnectToService(final ConnectionCallback connectionCallback, final Context context,
                                                final DataStoreServiceClient dataStoreServiceClient,
                                                final MetricsManager metricsManager) {
        final long startTime = System.currentTimeMillis();
        final String metricID = metricsManager.createEmptyMetricEvent(DataStoreIngress.JavaClient.name());
        if (dataStoreServiceClient.bindService(context, getClientID(context),
                new ServiceConnectionCallback() {
                    // Remembers the client built on onConnect, so a later onFailure can tell a
                    // lost connection from a failed first attempt.
                    private DataStoreClient client;

                    @Override
                    public void onConnect() {
                        Log.i(TAG, "IPC connection established successful");
                        metricsManager.recordDimensions(metricID,
                                Arrays.asList(
                                        new Pair<>("DS_Client_ConnectAPI_Latency",
                                                System.currentTimeMillis() - startTime),
                                        new Pair<>("DS_Client_ConnectAPI_Success", true)),
                                true);
                        // A new client is created on every onConnect; the field keeps the latest
                        // one.
                        client = new DataStoreClient(context, ConnectionState.CONNECTED,
                                dataStoreServiceClient, metricsManager);
                        connectionCallback.onConnect(client);
                    }

                    @Override
                    public void onFailure(String cause) {
                        metricsManager.recordDimensions(metricID,
                                Arrays.asList(
                                        new Pair<>("DS_Client_ConnectAPI_Latency",
                                                System.currentTimeMillis() - startTime),
                                        new Pair<>("DS_Client_ConnectAPI_Success", false)),
                                true);
                        // After a successful connect, a failure goes to the client's disconnect
                        // callback, which also marks it DISCONNECTED if one is registered, and
                        // connectionCallback is not called again. Before any connect, or once the
                        // client is disconnected, the caller gets a ConnectionError carrying the
                        // cause.
                        if (client != null && client.isConnected()) {
                            client.callDisconnectCallback();
                        } else {
                            String errorMessage = String.format("Datastore is not connected. Error is: %s", cause);
                            DataStoreError error = new DataStoreError(DataStoreError.ErrorCode.ConnectionError,
                                    errorMessage);
                            connectionCallback.onFailure(error);
                        }
                        Log.e(TAG, "Encountered error while service connection: " + cause);
                    }
                })) {
            Log.d(TAG, "Service bind is successful");
        } else {
            DataStoreError error = new DataStoreError(DataStoreError.ErrorCode.IPCError,
                    "Unable to bind to service");
            Log.e(TAG, "Unable to bind to service");
            connectionCallback.onFailure(error);
        }
    }

    /**
     * Reflects mConnectionState only; the service is not queried.
     */
    public boolean isConnected() {
        return ConnectionState.CONNECTED == mConnectionState;
    }

    /**
     * Checks run in a fixed order: a null callback returns -1 with no callback; a null handle or
     * an invalid region or namespace uses up a trace id and fails asynchronously. The namespace
     * must match the stricter namespace-level pattern. A RemoteException is reported to the
     * callback before the trace id is returned.
     */
    public int createNamespace(String region, String namespace, final CreateNamespaceResultCallback callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        // The id is taken after the callback check, so a -1 return consumes no id.
        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }

        String regionAndNamespaceInvalidParams = validateRegionAndNamespace(region, namespace);
        if (regionAndNamespaceInvalidParams != null) {
            sendInvalidArgumentFailure(regionAndNamespaceInvalidParams, traceId, callback);
            return traceId;
        }

        Log.d(TAG, String.format("createNamespace API call for region: %s and namespace: %s", region, namespace));
        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        IPCCreateNamespaceResultCallback ipcCreateNamespaceResultCallback =
                getCallbackWrapper().getCreateNamespaceCallback(callback, getMetricsManager(), metricID,
                        startTime, traceId);
        try {
            mDataStore.createNamespace(mClientID, ACCESS_TOKEN, region, namespace,
                    ipcCreateNamespaceResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "createNamespace");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    /**
     * URI form of put. Only the URI is checked here; a null URI fails asynchronously with its own
     * trace id before the callback is checked, so with a null callback nothing is delivered. The
     * URI's parts are then validated by the string form.
     */
    public <T> int put(final DataStoreURI dataStoreUri, T object, PutResultCallback callback, PutMetadata metadata) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, callback);
            return traceId;
        }
        return put(dataStoreUri.getRegion(), dataStoreUri.getNamespace(),
                dataStoreUri.getKey(), object, callback, metadata);
    }

    /**
     * Validates callback, handle, then region, namespace and key, with the namespace checked
     * against the key-level pattern; all invalid names are reported together in one message. The
     * value type is not checked here, so an unsupported value passes and fails later in putValue.
     */
    public <T> int put(String region, String namespace, String key, T object,
                       PutResultCallback callback, PutMetadata metadata) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }

        String invalidParams = validateRegionNamespaceAndKey(region, namespace, key);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }

        putValue(region, namespace, key, object, callback, metadata, traceId, startTime);
        return traceId;
    }

    <T> void putValue(String region, String namespace, String key, T object, PutResultCallback callback,
                      PutMetadata metadata, int traceId, long startTime) {
        // Metric event for this call, tagged with the region; the latency name depends on the
        // value type chosen below.
        String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        // accessPolicyId stays null when no metadata is given.
        String accessPolicyId = metadata == null ? null : metadata.getAccessPolicyId();
        // Dispatch on the runtime type: String, Integer and Boolean go to typed IPC calls, and
        // anything else, null included, fails with UNSUPPORTED_DATA_ERROR. For example, a value 5
        // boxes to Integer and takes the putInt path with the DS_Client_PutIntAPI_Latency metric,
        // while 5L boxes to Long and is rejected.
        if (object instanceof String) {
            Log.d(TAG, String.format("put string API call for region: %s, namespace: %s and key: %s",
                    region, namespace, key));
            IPCPutResultCallback putResultCallback = getCallbackWrapper().getPutCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_PutStringAPI_Latency", startTime, traceId);
            try {
                // Every put sends NO_EXPIRY, null for the argument after the expiry type, and
                // ETAG.
                mDataStore.putString(region, namespace, mClientID, ACCESS_TOKEN,
                        key, (String) object, DataExpiryType.NO_EXPIRY.getExpiryType(), null, ETAG,
                        accessPolicyId, putResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "put string");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        if (object instanceof Integer) {
            Log.d(TAG,
                    String.format("put int API call for region: %s, namespace: %s and key: %s", region, namespace, key));
            IPCPutResultCallback putResultCallback = getCallbackWrapper().getPutCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_PutIntAPI_Latency", startTime, traceId);
            try {
                mDataStore.putInt(region, namespace, mClientID, ACCESS_TOKEN,
                        key, (Integer) object, DataExpiryType.NO_EXPIRY.getExpiryType(), null, ETAG,
                        accessPolicyId, putResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "put int");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        if (object instanceof Boolean) {
            Log.d(TAG, String.format("put boolean API call for region: %s, namespace: %s and key: %s",
                    region, namespace, key));
            IPCPutResultCallback putResultCallback = getCallbackWrapper().getPutCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_PutBoolAPI_Latency", startTime, traceId);
            try {
                mDataStore.putBoolean(region, namespace, mClientID, ACCESS_TOKEN,
                        key, (Boolean) object, DataExpiryType.NO_EXPIRY.getExpiryType(), null, ETAG,
                        accessPolicyId, putResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "put boolean");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        // Reached only when none of the three types matched.
        sendFailure(UNSUPPORTED_DATA_ERROR, callback, traceId);
    }

    /**
     * URI form with a ready set of types. A null URI still takes a subscription trace id, which
     * leaves an empty entry in traceIdVsSubscriptionId; unsubscribe on that id later succeeds at
     * once.
     */
    public int subscribe(final DataStoreURI dataStoreUri, NotificationListener notificationListener,
                         Set<NotificationType> notificationTypes) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getSubscriptionTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, notificationListener);
            return traceId;
        }
        // The single key becomes a one-element list, so only that key is subscribed.
        return subscribe(dataStoreUri.getRegion(), dataStoreUri.getNamespace(),
                Collections.singletonList(dataStoreUri.getKey()),
                notificationListener, notificationTypes);
    }

    public int subscribe(final DataStoreURI dataStoreUri, NotificationListener notificationListener,
                         NotificationType type, NotificationType... notificationTypes) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getSubscriptionTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, notificationListener);
            return traceId;
        }
        return subscribe(dataStoreUri.getRegion(), dataStoreUri.getNamespace(),
                Collections.singletonList(dataStoreUri.getKey()), notificationListener, type, notificationTypes);
    }

    /**
     * Collects the required type and the optional ones into a set, so duplicates collapse: type A
     * with optional A and B gives {A, B}, two subscriptions per key.
     */
    public int subscribe(final String region, String namespace, final List<String> keys,
                         NotificationListener notificationListener, NotificationType type,
                         NotificationType... optionalTypes) {
        Set<NotificationType> notificationTypes = new HashSet<>();
        notificationTypes.add(type);
        notificationTypes.addAll(Arrays.asList(optionalTypes));
        return subscribe(region, namespace, keys, notificationListener, notificationTypes);
    }

    /**
     * Main subscribe path. The trace id is taken first, registering an empty set, so even a
     * connection or validation failure leaves an entry that unsubscribe can clear. One IPC
     * listener serves every key and type pair, and subscribe_internal runs once per pair: 2 keys
     * and 3 types make 6 service calls, each returned id going into the same set.
     */
    public int subscribe(final String region, String namespace, final List<String> keys,
                         NotificationListener notificationListener, Set<NotificationType> notificationTypes) {
        final int traceId = getSubscriptionTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, notificationListener, traceId);
            return traceId;
        }

        String invalidParams = validateSubscribeInputs(region, namespace, keys, notificationTypes);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, notificationListener);
            return traceId;
        }

        IPCNotificationListener listener =
                mCallbackWrapper.getNotificationListener(notificationListener, traceId);
        // A RemoteException stops the loop: pairs already sent may still succeed, later pairs are
        // never sent, and the failure is reported synchronously with this trace id.
        try {
            for (String key : keys) {
                if (null != notificationTypes) {
                    for (NotificationType type : notificationTypes) {
                        subscribe_internal(region, namespace, type, listener, key, traceId);
                    }
                }
            }
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "subscribe");
            notificationListener.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError,
                    errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }

        return traceId;
    }

    /**
     * Sends one subscribe_v2 for a key and notification type. Its result callback records the
     * returned subscription id under traceId; notifications go to the shared IPC listener passed
     * as the last argument.
     */
    private void subscribe_internal(String region, String namespace, NotificationType type,
                                    final IPCNotificationListener notificationListener,
                                    String key, final int traceId) throws RemoteException {
        IPCSubscriptionResultCallback subscriptionCallback = new IPCSubscriptionResultCallback.Stub() {
            @Override
            public void onSuccess(final String subscriptionId) throws RemoteException {
                // The success callback runs on a binder thread. The entry that
                // getSubscriptionTraceId made is gone only when this trace id was unsubscribed
                // before this id arrived; then the subscription is ended at once.
                if (traceIdVsSubscriptionId.computeIfPresent(traceId, (id, subscriptionIds) -> {
                    // A null or empty id is not recorded, but the entry stays.
                    if (subscriptionId != null && !subscriptionId.isEmpty()) {
                        subscriptionIds.add(subscriptionId);
                    }
                    return subscriptionIds;
                }) == null) {
                    // A standalone unsubscribe with no user callback, so it gets a count of one
                    // and a fresh failure map for this single id.
                    mDataStore.unsubscribe_v2(mClientID, ACCESS_TOKEN, subscriptionId,
                            getCallbackWrapper().getUnsubscribeResultCallback(null, traceId, subscriptionId,
                                    new AtomicInteger(1), new ConcurrentHashMap<String, String>(),
                                    traceIdVsSubscriptionId));
                }
            }

            @Override
            public void onFailure(IPCDataStoreError error) throws RemoteException {
                // Subscription failures go to the shared IPC listener rather than straight to the
                // caller's NotificationListener.
                notificationListener.onFailure(error);
            }
        };
        mDataStore
                .subscribe_v2(region, namespace, mClientID, ACCESS_TOKEN, key, type.getNotificationType(),
                        subscriptionCallback, notificationListener);
    }

    /**
     * Synchronized, so unsubscribe calls on one client, including those from
     * removeAllSubscriptions, do not interleave. With no entry for traceId, an UnsubscribeError is
     * sent asynchronously and no service call is made; an entry with no ids is removed and
     * succeeds at once; otherwise one unsubscribe_v2 is sent per recorded id, and the entry is
     * left for the IPC callbacks, which receive the map.
     */
    public synchronized void unsubscribe(final int traceId, final UnsubscribeResultCallback callback) {
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return;
        }

        Log.d(TAG, String.format("unsubscribe API call for traceId: %d", traceId));
        Set<String> subscriptionIds = traceIdVsSubscriptionId.get(traceId);
        if (null == subscriptionIds) {
            String message =
                    String.format("Error while unsubscribing: No subscription present for subscription id %d",
                            traceId);
            sendFailure(new DataStoreError(DataStoreError.ErrorCode.UnsubscribeError, message),
                    callback, traceId);
            // The empty set makes the loop below a no-op, so only the failure above reaches the
            // callback.
            subscriptionIds = Collections.emptySet();
        } else if (traceIdVsSubscriptionId.remove(traceId, Collections.<String>emptySet())) {
            Log.w(TAG, String.format("No subscription ids set found for subscriptionId %d`", traceId));
            // Succeeds right away when no subscription id was recorded, as after a subscribe whose
            // validation failed. The entry is dropped, so an id that arrives later is unsubscribed
            // when it arrives.
            callback.onSuccess();
            return;
        }

        // The count starts at the number of ids and the failure map starts empty; the same two
        // objects go to every IPC callback of this call.
        AtomicInteger subscriptionCount = new AtomicInteger(subscriptionIds.size());
        ConcurrentHashMap<String, String> subscriptionFailureCause = new ConcurrentHashMap<>();

        for (final String subscriptionId : subscriptionIds) {
            try {
                IPCUnsubscribeResultCallback ipcResultCallback =
                        getCallbackWrapper().getUnsubscribeResultCallback(callback, traceId, subscriptionId,
                                subscriptionCount, subscriptionFailureCause, traceIdVsSubscriptionId);
                mDataStore.unsubscribe_v2(mClientID, ACCESS_TOKEN, subscriptionId,
                        ipcResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "unsubscribe");
                DataStoreError error = new DataStoreError(DataStoreError.ErrorCode.IPCError,
                        errorMessage);
                Log.e(TAG, errorMessage, e);
                callback.onFailure(error);
            }
        }
    }

    /**
     * Unsubscribes every trace id in the map, logging each outcome. The key set of a
     * ConcurrentHashMap allows entries to be removed during the loop; an id with no recorded
     * subscription ids is removed and logged as a success at once.
     */
    public void removeAllSubscriptions() {
        for (final Integer traceId : traceIdVsSubscriptionId.keySet()) {
            unsubscribe(traceId, new UnsubscribeResultCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, String.format("Successfully unsubscribed for id %s", traceId));
                }

                @Override
                public void onFailure(DataStoreError error) {
                    Log.e(TAG, String.format("Error while unsubscribing for id %s : %s", traceId,
                            error.getErrorMessage()));
                }
            });
        }
    }

    public <T> int get(final DataStoreURI dataStoreUri, GetResultCallback<T> callback) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, callback);
            return traceId;
        }
        return get(dataStoreUri.getRegion(), dataStoreUri.getNamespace(), dataStoreUri.getKey(), callback);
    }

    /**
     * Same checks as put; which value type is read is decided in getValue from the callback's type
     * argument.
     */
    public <T> int get(String region, String namespace, String key, GetResultCallback<T> callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        String invalidParams = validateRegionNamespaceAndKey(region, namespace, key);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }

        getValue(region, namespace, key, callback, traceId, startTime);
        return traceId;
    }

    <T> void getValue(String region, String namespace, String key, GetResultCallback<T> callback,
                      int traceId, long startTime) {
        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        // The value type comes from the callback's class: the first interface it declares must be
        // parameterized, and its first type argument is used. An anonymous new
        // GetResultCallback<Integer>() {...} yields Integer and takes the getInt_v1 path with the
        // DS_Client_GetIntAPI_Latency metric.
        Type genericType = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        if (genericType.equals(String.class)) {
            Log.d(TAG,
                    String.format("get string API call for region:%s, namespace:%s and key: %s", region, namespace, key));
            IPCGetResultCallback ipcResultCallback = getCallbackWrapper().getGetCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_GetStringAPI_Latency", startTime, traceId);
            try {
                mDataStore.getString_v1(region, namespace, mClientID, ACCESS_TOKEN, key, ipcResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "get string");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        if (genericType.equals(Integer.class)) {
            IPCGetResultCallback ipcResultCallback = getCallbackWrapper().getGetCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_GetIntAPI_Latency", startTime, traceId);
            Log.d(TAG, String.format("get int API call for region:%s, namespace:%s and key: %s",
                    region, namespace, key));
            try {
                mDataStore.getInt_v1(region, namespace, mClientID, ACCESS_TOKEN, key, ipcResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "get int");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        if (genericType.equals(Boolean.class)) {
            IPCGetResultCallback ipcResultCallback = getCallbackWrapper().getGetCallback(callback, getMetricsManager(),
                    metricID, "DS_Client_GetBoolAPI_Latency", startTime, traceId);
            Log.d(TAG, String.format("get boolean API call for region:%s, namespace:%s and key: %s",
                    region, namespace, key));
            try {
                mDataStore.getBoolean_v1(region, namespace, mClientID, ACCESS_TOKEN, key, ipcResultCallback);
            } catch (RemoteException e) {
                String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "get boolean");
                callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
                Log.e(TAG, errorMessage, e);
            }
            return;
        }

        // Type arguments other than String, Integer and Boolean, such as Long, end here with
        // UNSUPPORTED_DATA_ERROR.
        sendFailure(UNSUPPORTED_DATA_ERROR, callback, traceId);
    }

    /**
     * Reads all values of a namespace as an Object[] through a get callback. The namespace is
     * checked against the namespace-level pattern, so a name with a leading underscore, which the
     * key-level pattern used by put allows, is rejected here.
     */
    public int getAll(String region, String namespace, GetResultCallback<Object[]> callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }
        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        String invalidParams = validateRegionAndNamespace(region, namespace);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }

        Log.d(TAG, String.format("getAll API call for region:%s and namespace:%s", region, namespace));
        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        IPCGetResultCallback ipcResultCallback = getCallbackWrapper().getGetCallback(callback, getMetricsManager(),
                metricID, "DS_Client_GetAllAPI_Latency", startTime, traceId);
        try {
            mDataStore.getAll_v1(region, namespace, mClientID, ACCESS_TOKEN, ipcResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "getAll");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    public int contains(final DataStoreURI dataStoreUri, ContainsResultCallback callback) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, callback);
            return traceId;
        }
        return contains(dataStoreUri.getRegion(), dataStoreUri.getNamespace(), dataStoreUri.getKey(), callback);
    }

    /**
     * Key-level checks as in get; the answer comes through the contains callback, timed as
     * DS_Client_ContainsAPI_Latency.
     */
    public int contains(final String region, String namespace, String key, ContainsResultCallback callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        String invalidParams = validateRegionNamespaceAndKey(region, namespace, key);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }

        Log.d(TAG, String.format("contains API call for region:%s, namespace:%s and key: %s", region, namespace, key));
        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        IPCContainsResultCallback ipcContainsResultCallback =
                getCallbackWrapper().getContainsCallback(callback, getMetricsManager(),
                        metricID, "DS_Client_ContainsAPI_Latency", startTime, traceId);

        try {
            mDataStore.contains_v2(region, namespace, mClientID, ACCESS_TOKEN, key, ipcContainsResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "contains");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    public int remove(final DataStoreURI dataStoreUri, RemoveResultCallback callback) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, callback);
            return traceId;
        }
        return remove(dataStoreUri.getRegion(), dataStoreUri.getNamespace(), dataStoreUri.getKey(), callback);
    }

    /**
     * Removes one key; it shares the remove callback builder with removeNamespace, and the two
     * differ only by metric name.
     */
    public int remove(String region, String namespace, String key, RemoveResultCallback callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        String invalidParams = validateRegionNamespaceAndKey(region, namespace, key);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }
        Log.d(TAG, String.format("remove API call for region:%s, namespace:%s and key: %s", region, namespace, key));

        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        IPCRemoveResultCallback ipcRemoveResultCallback =
                getCallbackWrapper().getRemoveCallback(callback, getMetricsManager(), metricID,
                        "DS_Client_RemoveKeyAPI_Latency", startTime, traceId);
        try {
            mDataStore.remove_v1(region, namespace, mClientID, ACCESS_TOKEN, key, ipcRemoveResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "remove");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    /**
     * Namespace removal through a URI requires a URI with no key. A URI with a key fails
     * asynchronously with its own trace id, before the callback or the handle is checked.
     */
    public int removeNamespace(final DataStoreURI dataStoreUri, RemoveResultCallback callback) {
        if (checkNullOrEmpty(dataStoreUri)) {
            int traceId = getTraceId();
            sendInvalidArgumentFailure(DATA_STORE_URI, traceId, callback);
            return traceId;
        }
        String region = dataStoreUri.getRegion();
        String namespace = dataStoreUri.getNamespace();
        if (dataStoreUri.getKey() != null) {
            int traceId = getTraceId();
            sendFailure(
                    new DataStoreError(DataStoreError.ErrorCode.InvalidArgumentError,
                            "Invalid URI. remove Namespace operation accepts URI with only region and namespace"),
                    callback, traceId);
            return traceId;
        }
        return removeNamespace(region, namespace, callback);
    }

    /**
     * Removes a whole namespace, validated with the namespace-level pattern; its latency is
     * recorded as DS_Client_PurgeAPI_Latency.
     */
    public int removeNamespace(String region, String namespace, RemoveResultCallback callback) {
        final long startTime = System.currentTimeMillis();
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        String invalidParams = validateRegionAndNamespace(region, namespace);
        if (invalidParams != null) {
            sendInvalidArgumentFailure(invalidParams, traceId, callback);
            return traceId;
        }
        Log.d(TAG, String.format("removeNamespace API call for region:%s, namespace:%s", region, namespace));

        final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name(), region);
        IPCRemoveResultCallback ipcRemoveResultCallback =
                getCallbackWrapper().getRemoveCallback(callback, getMetricsManager(), metricID,
                        "DS_Client_PurgeAPI_Latency", startTime, traceId);
        try {
            mDataStore.removeNamespace_v1(region, namespace, mClientID, ACCESS_TOKEN, ipcRemoveResultCallback);

        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "removeNamespace");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    /**
     * Checks only the region. Unlike the key and namespace calls, no start time or metric event is
     * created; the IPC callback takes just the caller's callback and trace id.
     */
    public int removeRegion(String region, RemoveResultCallback callback) {
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }

        if (!ArgumentValidatorUtils.validateRegion(region)) {
            sendInvalidArgumentFailure(REGION, traceId, callback);
            return traceId;
        }

        IPCRemoveResultCallback removeResultCallback =
                getCallbackWrapper().getRemoveRegionCallback(callback, traceId);
        Log.d(TAG, String.format("removeRegion API call for region:%s", region));
        try {
            mDataStore.removeRegion_v2(mClientID, ACCESS_TOKEN, region, removeResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "removeRegion");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    /**
     * Registers the callback used by callDisconnectCallback; a later call replaces it and null
     * clears it.
     */
    public synchronized void onDisconnect(DisconnectCallback disconnectCallback) {
        Log.d(TAG, "Registering a callback to receive disconnect notification.");
        mDisconnectCallback = disconnectCallback;
    }

    /**
     * Order matters: the service is unbound, then all subscriptions are unsubscribed while
     * mDataStore is still set (clearing it first would make each unsubscribe fail with
     * CONNECTION_ERROR), then the disconnect callback runs, and only then is the handle cleared. A
     * second call finds DISCONNECTED and only logs.
     */
    public synchronized void disconnect() {
        final long startTime = System.currentTimeMillis();
        Log.d(TAG, "disconnect API call");
        if (mConnectionState == ConnectionState.CONNECTED) {
            final String metricID = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.JavaClient.name());
            mDataStoreServiceClient.unbindServiceV2(mContext);
            removeAllSubscriptions();
            callDisconnectCallback();
            // From here on every operation on this client fails with CONNECTION_ERROR.
            mDataStore = null;
            getMetricsManager().recordDimensions(metricID,
                    Arrays.asList(
                            new Pair<>("DS_Client_DisconnectAPI_Latency",
                                    System.currentTimeMillis() - startTime)), true);
            // Set here too, because callDisconnectCallback changes the state only when a callback
            // is registered.
            mConnectionState = ConnectionState.DISCONNECTED;
        } else {
            Log.w(TAG, "Service is not connected hence not doing anything");
        }
    }

    /**
     * Marks the client DISCONNECTED and notifies only when a callback is registered; without one
     * it does nothing. Called by disconnect and by the bind's onFailure after a successful
     * connect.
     */
    private void callDisconnectCallback() {
        if (mDisconnectCallback != null) {
            Log.d(TAG, "Calling onDisconnect callback");
            mConnectionState = ConnectionState.DISCONNECTED;
            mDisconnectCallback.onDisconnect();
        }
    }

    /**
     * Lists the namespaces of a region as an Object[]; like removeRegion it creates no metric
     * event.
     */
    public int getAllNamespaces(String region, GetResultCallback<Object[]> callback) {
        if (isNull(callback)) {
            Log.e(TAG, ARGUMENT_VALIDATION_ERROR_STRING + CALLBACK);
            return NEGATIVE_TOKEN;
        }

        final int traceId = getTraceId();
        if (isNull(mDataStore)) {
            sendFailure(CONNECTION_ERROR, callback, traceId);
            return traceId;
        }
        if (!ArgumentValidatorUtils.validateRegion(region)) {
            sendInvalidArgumentFailure(REGION, traceId, callback);
            return traceId;
        }

        Log.d(TAG, String.format("getAllNamespaces API call for region:%s ", region));
        IPCGetResultCallback ipcResultCallback =
                getCallbackWrapper().getGetAllNamespacesCallback(callback, traceId);
        try {
            mDataStore.getAllNamespaces(region, mClientID, ACCESS_TOKEN, ipcResultCallback);
        } catch (RemoteException e) {
            String errorMessage = String.format(REMOTE_EXCEPTION_MESSAGE, "getAllNamespaces");
            callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.IPCError, errorMessage), traceId);
            Log.e(TAG, errorMessage, e);
        }
        return traceId;
    }

    /**
     * Takes a normal trace id and registers an empty concurrent set for it, so onSuccess and
     * unsubscribe both find the entry before any subscription id arrives.
     */
    private int getSubscriptionTraceId() {
        int traceId = getTraceId();
        if (!traceIdVsSubscriptionId.containsKey(traceId)) {
            traceIdVsSubscriptionId.put(traceId, ConcurrentHashMap.<String>newKeySet());
        }
        return traceId;
    }

    /**
     * Collects every invalid input instead of stopping at the first. Each name is appended with a
     * leading comma and the first comma is cut off: an invalid namespace and empty keys give ",
     * namespace, keys", returned as "namespace, keys". Null means all inputs passed.
     */
    private String validateSubscribeInputs(String region, String namespace,
                                           Collection<String> keys, Collection<NotificationType> notificationType) {
        StringBuilder invalidParameters = new StringBuilder();
        String regionAndNamespaceInvalidParams = validateRegionAndNamespace(region, namespace);
        if (regionAndNamespaceInvalidParams != null) {
            invalidParameters.append(COMMA).append(regionAndNamespaceInvalidParams);
        }
        if (checkNullOrEmpty(notificationType)) {
            invalidParameters.append(COMMA).append(NOTIFICATION_TYPE);
        }
        if (checkNullOrEmpty(keys)) {
            invalidParameters.append(COMMA).append(KEYS);
        }
        if (invalidParameters.length() == 0) {
            return null;
        }
        return invalidParameters.substring(COMMA.length());
    }

    /**
     * True for null, an empty collection or an empty string; any other object counts only when
     * null.
     */
    boolean checkNullOrEmpty(Object value) {
        return isNull(value) ||
                (value instanceof Collection && ((Collection) value).isEmpty()) ||
                (value instanceof String && ((String) value).isEmpty());
    }

    static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Key-level validation, with the namespace checked against the pattern that allows a leading
     * underscore. With all three invalid the result is "region, namespace, key".
     */
    private String validateRegionNamespaceAndKey(String region, String namespace, String key) {
        StringBuilder invalidParameters = new StringBuilder();
        if (!ArgumentValidatorUtils.validateRegion(region)) {
            invalidParameters.append(COMMA).append(REGION);
        }
        if (!ArgumentValidatorUtils.validateNamespace(namespace, NAMESPACE_PATTERN_FOR_OBJECT_MODIFICATION)) {
            invalidParameters.append(COMMA).append(NAMESPACE);
        }
        if (!ArgumentValidatorUtils.validateKey(key)) {
            invalidParameters.append(COMMA).append(KEY);
        }
        if (invalidParameters.length() == 0) {
            return null;
        }
        return invalidParameters.substring(COMMA.length());
    }

    /**
     * Namespace-level validation, used by createNamespace, getAll, removeNamespace and subscribe;
     * returns null when both pass, else a list such as "region" or "region, namespace".
     */
    private String validateRegionAndNamespace(String region, String namespace) {
        StringBuilder invalidParameters = new StringBuilder();
        if (!ArgumentValidatorUtils.validateRegion(region)) {
            invalidParameters.append(COMMA).append(REGION);
        }
        if (!ArgumentValidatorUtils.validateNamespace(namespace, NAMESPACE_PATTERN_FOR_NAMESPACE_MODIFICATION)) {
            invalidParameters.append(COMMA).append(NAMESPACE);
        }
        if (invalidParameters.length() == 0) {
            return null;
        }
        return invalidParameters.substring(COMMA.length());
    }

    /**
     * CONNECTED is passed to the constructor by the bind success path; DISCONNECTED is set by
     * disconnect or by callDisconnectCallback when a callback is registered.
     */
    enum ConnectionState {
        CONNECTED, DISCONNECTED
    }
}
