/*
 * Adapts result and event callbacks from the local data store into calls on remote IPC callback
 * objects supplied by a client. Each public factory captures its arguments in a new anonymous
 * local callback. When the store later fires that callback, the wrapper may publish metrics
 * through MetricUtils, wraps payloads in IPCParcelableObject or failures in IPCDataStoreError, and
 * calls the matching IPC callback. Remote exceptions never travel back into the store: a
 * DeadObjectException, raised when the process hosting the client object has died, is logged and
 * in most wrappers counted, and any other RemoteException is logged. The class holds no state
 * besides TAG, so one instance can build any number of independent wrappers.
 */
package com.amazon.alexa.datastore.service;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.alexa.datastore.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.callback.CreateNamespaceCallback;
import com.amazon.alexa.datastore.callback.DataExpiryListener;
import com.amazon.alexa.datastore.callback.DataNotificationListener;
import com.amazon.alexa.datastore.callback.GetResultCallback;
import com.amazon.alexa.datastore.callback.ResultCallback;
import com.amazon.alexa.datastore.callback.SubscriptionResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.service.client.IPCContainsResultCallback;
import com.amazon.alexa.datastore.service.client.IPCCreateNamespaceResultCallback;
import com.amazon.alexa.datastore.service.client.IPCDataExpiryListener;
import com.amazon.alexa.datastore.service.client.IPCDataNotification;
import com.amazon.alexa.datastore.service.client.IPCDataNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCParcelableObject;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCRemoveResultCallback;
import com.amazon.alexa.datastore.service.client.IPCSubscriptionResultCallback;
import com.amazon.alexa.datastore.service.client.IPCUnsubscribeResultCallback;
import com.amazon.alexa.datastore.service.utils.MetricUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Wraps methods to convert the local callbacks DS Client should get from local callbacks to do with
 * IPC.
 */
public class CallbackWrapper {
    /**
     * Log tag for every message the wrappers write; getName() gives the fully qualified class
     * name, package included.
     */
    private static final String TAG = CallbackWrapper.class.getName();
    /**
     * The method wraps the ResultCallback for Data store connection from local data store class to
     * IPC and does the required metrics creation and publish
     */
    public ResultCallback getConnectCallback(
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Unlike the other wrappers, this one has no IPC callback to forward to, so both outcomes
        // only publish metrics and write a log line. The startTime fixed when the wrapper is built
        // is handed to MetricUtils on whichever path fires.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                // Success goes through the overload taking only the names; the failure path below
                // uses the variant that also receives the error code.
                MetricUtils.publishSuccessMetrics(
                        metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                // This is the only trace of a successful connection, since no client is notified.
                Log.d(TAG, "Data store connected successfully");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A null message from the store is replaced by a fixed text, so the log never
                // shows a bare null as the description.
                String errorDesc = getErrorMessage(errorMessage);
                MetricUtils.publishFailureMetrics(
                        metricsManager,
                        metricID,
                        startTime,
                        latencyMetricName,
                        successMetricName,
                        errorCode);
                // messageForError puts the code first, so errorCode 3 with message "busy" produces
                // a log ending in "3 : busy".
                Log.e(TAG, "Error while connecting to data store  " + messageForError(errorCode, errorDesc));
            }
        };
    }

    /**
     * The method wraps the expiry event listener from local data store class to IPC and does the
     * required metrics creation and publish
     */
    public DataExpiryListener getExpiryCallback(
            final IPCDataExpiryListener expiryListener, final MetricsManager metricsManager) {
        // Expiry events carry no latency metrics. The only metric this listener publishes is the
        // dead-client counter, with value 1 on the data path and 0 on the failure path, under one
        // shared name.
        return new DataExpiryListener() {
            @Override
            public void onDataExpired(Object[] items) {
                try {
                    Log.d(TAG, "Data expiry onDataExpired callback");
                    // The whole expired-items array goes out as one parcelable object rather than
                    // as one call per item.
                    IPCParcelableObject parcelableObj = new IPCParcelableObject(items);
                    expiryListener.onDataExpired(parcelableObj);
                } catch (DeadObjectException deadObjectException) {
                    // DeadObjectException extends RemoteException, so this narrower catch has to
                    // come before the general one to compile. When it fires, the expired items are
                    // not delivered; they are only logged and counted.
                    Log.w(TAG, "DeadObjectException in Expiry success", deadObjectException);
                    // Value 1 marks a dead client seen while delivering data. onFailure below
                    // publishes 0 under the same metric name, so the two cases are told apart by
                    // value, not by name.
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Expiry_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    // Other remote errors are only logged; nothing is retried and no exception
                    // travels back into the data store.
                    Log.e(TAG, " onDataExpired: Exception during expiry call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // The text sent across IPC is a fixed prefix plus the store's message, e.g.
                    // "Error while deleting expired data, error: full" for the message "full".
                    String errorStr =
                            "Error while deleting expired data, " + "error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorStr);
                    // The error code from the store is passed through unchanged; only the message
                    // is decorated.
                    expiryListener.onFailure(error);
                } catch (DeadObjectException deadObjectException) {
                    Log.w(TAG, "DeadObjectException in Expiry failure", deadObjectException);
                    // Same metric name as the data path, with value 0 to mark a failure delivery.
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Expiry_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Exception during expiry call", e);
                }
            }
        };
    }

    /**
     * The method wraps the ResultCallback for CreateNamespace API from local data store class to IPC
     * and does the required metrics creation and publish
     */
    public CreateNamespaceCallback getCreateNamespaceCallback(
            final IPCCreateNamespaceResultCallback ipcCreateNamespaceResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Namespace creation wrapper: on either path the caller's metricID, startTime and metric
        // names go to MetricUtils, then the outcome is forwarded to the client's namespace
        // callback.
        return new CreateNamespaceCallback() {
            @Override
            public void onSuccess() {
                try {
                    Log.d(TAG, "Create namespace onSuccess callback");
                    // Metrics are published before the remote call, so they are recorded even when
                    // the client has died and the forward throws.
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    ipcCreateNamespaceResultCallback.onSuccess();
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in CreateNamespace success", e);
                    // Counts a dead client on the success path with value 1; the failure path
                    // reuses the name with 0.
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_CreateNamespace_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during create namespace call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // As on the success path, metrics come first; this overload additionally
                    // receives errorCode.
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    String errorDesc = getErrorMessage(errorMessage);
                    // The prefix is added after the null check, giving e.g. "Error in create
                    // namespace call, error: exists" for the message "exists".
                    errorDesc = "Error in create namespace call, error: " + errorDesc;
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    // A remote exception here is caught below after the failure metrics are
                    // already published.
                    ipcCreateNamespaceResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in CreateNamespace failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_CreateNamespace_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during create namespace call", e);
                }
            }
        };
    }

    /**
     * The method wraps the DataNotificationListener from local data store class to IPC and does the
     * required metrics creation and publish and maps the notification type to the old type values
     */
    public DataNotificationListener getDataNotificationListener(
            final IPCDataNotificationListener dataNotificationListener,
            final MetricsManager metricsManager,
            final Map<Integer, Integer> newToOldNotificationTypeMap) {
        // Forwards change notifications with the notification type translated through
        // newToOldNotificationTypeMap. Only type, region, namespace and key are sent; the value
        // argument is not forwarded by this variant, and no latency metrics are published.
        return new DataNotificationListener() {
            @Override
            public void onNotification(
                    int notificationType, String region, String namespace, String key, Object value) {
                try {
                    Log.d(TAG, "DataNotification onNotification callback");
                    // The int type is autoboxed as the map key; a type with no entry yields null
                    // rather than throwing.
                    Integer notificationIntValue = newToOldNotificationTypeMap.get(notificationType);
                    if (null == notificationIntValue) {
                        // Unmapped types are sent as -1: if the map holds only 1→0 and the store
                        // reports type 4, the client receives -1, while type 1 arrives as 0.
                        notificationIntValue = -1;
                    }
                    IPCDataNotification ipcDataNotification =
                            new IPCDataNotification(notificationIntValue, region, namespace, key);
                    // Delivery is a remote call that can throw; the catches below keep any failure
                    // out of the store's notification dispatch.
                    dataNotificationListener.onNotification(ipcDataNotification);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Notification success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Notification_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error while getting data notification listener", e);
                } catch (Exception e) {
                    // Catch-all for errors that are not remote, for instance a
                    // NullPointerException from a null map. Log.wtf records the notification
                    // fields and the full stack trace text from getExceptionStackTrace instead of
                    // letting the exception escape.
                    Log.wtf(
                            TAG,
                            String.format(
                                    "Exception in sending data notification for Notification Type: %d, region: %s,"
                                            + " namespace: %s & key: %s%nException Details: %s",
                                    notificationType,
                                    region,
                                    namespace,
                                    key,
                                    getExceptionStackTrace(e)));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // The failure path has no catch-all, unlike onNotification; only remote
                    // exceptions are handled here.
                    String errorDesc = getErrorMessage(errorMessage);
                    // For the message "quota" this yields "Error while getting data notification
                    // listener, error quota".
                    errorDesc = "Error while getting data notification listener, error " + errorDesc;
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    dataNotificationListener.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Notification failure", e);
                    // Same counter as onNotification, with value 0 for the failure path.
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Notification_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error while getting data notification listener", e);
                }
            }
        };
    }

    /**
     * The method wraps the notification listener for int version from local data store class to IPC
     * and does the required metrics creation and publish
     */
    public DataNotificationListener getDataNotificationListener(
            final IPCNotificationListener notificationListener, final MetricsManager metricsManager) {

        // Overload for the int-typed listener: the type code passes through untranslated, and the
        // call carries only the type, the key and the wrapped value. Region and namespace appear
        // only in the catch-all log.
        return new DataNotificationListener() {
            @Override
            public void onNotification(
                    int notificationType, String region, String namespace, String key, Object value) {
                try {
                    Log.d(TAG, "DataNotification onNotification callback");
                    // Unlike the mapped variant, the notification value itself is sent, wrapped as
                    // one parcelable object.
                    IPCParcelableObject parcelableObject = new IPCParcelableObject(value);
                    notificationListener.onNotification(notificationType, key, parcelableObject);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Notification success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Notification_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error while getting data notification listener", e);
                } catch (Exception e) {
                    // Same catch-all as the mapped variant, so an exception from building the
                    // parcelable or from the listener call is logged with its stack trace rather
                    // than thrown into the store.
                    Log.wtf(
                            TAG,
                            String.format(
                                    "Exception in sending data notification for Notification Type: %d, region: %s,"
                                            + " namespace: %s & key: %s%nException Details: %s",
                                    notificationType,
                                    region,
                                    namespace,
                                    key,
                                    getExceptionStackTrace(e)));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    String errorDesc = getErrorMessage(errorMessage);
                    // Same failure text as the mapped variant, so the client cannot tell the two
                    // listener kinds apart by message.
                    errorDesc = "Error while getting data notification listener, error " + errorDesc;
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    notificationListener.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Notification failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Notification_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error while getting data notification listener", e);
                }
            }
        };
    }

    /**
     * The method wraps the ResultCallback for unregister from local data store class to IPC and does
     * the required metrics creation and publish
     */
    public ResultCallback getUnsubscribeResultCallback(
            final IPCUnsubscribeResultCallback callback, final MetricsManager metricsManager) {

        // Unsubscribe wrapper without latency metrics. A dead client on the success path is
        // counted under the subscription counter name with 1, while on the failure path it is
        // counted under the notification counter name with 0.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    Log.d(TAG, "Unsubscribe onSuccess callback");
                    // Success carries no payload; the client only learns that the unsubscribe
                    // completed.
                    callback.onSuccess();
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Unsubscribe success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Subscription_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during put call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    String errorDesc = getErrorMessage(errorMessage);
                    // The failure text uses the notification-listener prefix, e.g. "Error while
                    // getting data notification listener, error: unknown" for the message
                    // "unknown".
                    errorDesc = "Error while getting data notification listener, error: " + errorDesc;
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    callback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Notification failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Notification_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error while getting data notification listener", e);
                }
            }
        };
    }

    /**
     * The method wraps the SubscriptionResultCallback for register from local data store class to
     * IPC and does the required metrics creation and publish
     */
    public SubscriptionResultCallback getSubscriptionResultCallback(
            final IPCSubscriptionResultCallback subscriptionResponseCallback,
            final MetricsManager metricsManager) {

        // Registration wrapper without latency metrics. Dead-client counts use the subscription
        // counter name, with 1 for the success path and 0 for the failure path.
        return new SubscriptionResultCallback() {
            @Override
            public void onSuccess(String subscriptionId) {
                try {
                    Log.d(TAG, "DataSubscription onSuccess callback");
                    // The subscription id chosen by the store is forwarded exactly as received,
                    // with no wrapping or checks.
                    subscriptionResponseCallback.onSuccess(subscriptionId);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Subscription success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Subscription_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error while getting the subscription result callback", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // Built in one expression; for a null message the client sees the subscription
                    // prefix followed by the fixed text from getErrorMessage.
                    String errorDesc =
                            "Error while getting the subscription result callback, error: "
                                    + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    subscriptionResponseCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Subscription failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Subscription_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error while getting the subscription result callback", e);
                }
            }
        };
    }

    /**
     * The method wraps the PutResultCallback from local data store class to IPC and does the required
     * metrics creation and publish
     */
    public ResultCallback getPutCallback(
            final IPCPutResultCallback putResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Put wrapper: publishes metrics with the caller's names and start time, then forwards
        // completion or a decorated error to the client's put callback.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    Log.d(TAG, "Put onSuccess callback");
                    // Published before the remote call, so a dead client does not lose the success
                    // metric.
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    putResultCallback.onSuccess();
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Put success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Put_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during put call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // Failure metrics come first, with errorCode, and only then is the IPC error
                    // built and sent.
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    // For the message "full" the client sees "Error in put operation, error:
                    // full".
                    String errorDesc =
                            "Error in put operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    putResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Put failure", e);
                    // Value 0 tells a dead client met while reporting failure apart from one met
                    // on success, which publishes 1.
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Put_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during put call", e);
                }
            }
        };
    }

    /**
     * The method wraps the GetInt GetResultCallback from local data store class to IPC and does the
     * required metrics creation and publish
     */
    public GetResultCallback<Integer> getGetIntCallback(
            final IPCGetResultCallback getResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Integer get wrapper: the same metrics pattern as put, with the result boxed into an
        // IPCParcelableObject because the client callback type, IPCGetResultCallback, is also used
        // by the boolean, string and all-values wrappers.
        return new GetResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer value) {
                try {
                    Log.d(TAG, "GetInt onSuccess callback");
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    // The result is wrapped as given; this wrapper does no null check of its own.
                    IPCParcelableObject ipcObj = new IPCParcelableObject(value);
                    getResultCallback.onSuccess(ipcObj);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetInt success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetInt_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during get int call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // Failure metrics precede the remote call, as on the success path.
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    // E.g. "Error in get Int operation, error: missing" for the message "missing".
                    String errorDesc =
                            "Error in get Int operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    getResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetInt failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetInt_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during get int call", e);
                }
            }
        };
    }

    /**
     * The method wraps the GetBoolean GetResultCallback from local data store class to IPC and does
     * the required metrics creation and publish
     */
    public GetResultCallback<Boolean> getGetBooleanCallback(
            final IPCGetResultCallback getResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Same flow as the int wrapper, for Boolean results, with GetBoolean texts in its logs and
        // counter.
        return new GetResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                try {
                    Log.d(TAG, "GetBoolean onSuccess callback");
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    // The Boolean travels inside the generic parcelable, so the client must unwrap
                    // it by type.
                    IPCParcelableObject ipcObj = new IPCParcelableObject(value);
                    getResultCallback.onSuccess(ipcObj);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetBoolean success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetBoolean_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during get boolean call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    // E.g. "Error in get Boolean operation, error: missing" for the message
                    // "missing".
                    String errorDesc =
                            "Error in get Boolean operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    getResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetBoolean failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetBoolean_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during get boolean call", e);
                }
            }
        };
    }

    /**
     * The method wraps the GetString GetResultCallback from local data store class to IPC and does
     * the required metrics creation and publish
     */
    public GetResultCallback<String> getGetStringCallback(
            final IPCGetResultCallback getResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // String variant of the get flow; it is the only get wrapper whose failure path also ends
        // in a catch-all.
        return new GetResultCallback<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    Log.d(TAG, "GetString onSuccess callback");
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    // The string is wrapped unchanged into the shared parcelable type.
                    IPCParcelableObject ipcObj = new IPCParcelableObject(value);
                    getResultCallback.onSuccess(ipcObj);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetString success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetString_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during get string call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    // E.g. "Error in get String operation, error: missing" for the message
                    // "missing".
                    String errorDesc =
                            "Error in get String operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    getResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetString failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetString_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during get string call", e);
                } catch (Exception e) {
                    // Catch-all on the failure path: it logs the error code, the raw errorMessage
                    // (a null shows as "null" here, not as the substituted text) and the stack
                    // trace, and keeps the exception from reaching the store.
                    Log.wtf(
                            TAG,
                            String.format(
                                    "Exception in calling onFailure callback with values: ErrorCode - %d,"
                                            + " ErrorMessage - %s & with error: %s",
                                    errorCode, errorMessage, getExceptionStackTrace(e)));
                }
            }
        };
    }

    /**
     * The method wraps the GetAll GetResultCallback from local data store class to IPC and does the
     * required metrics creation and publish
     */
    public GetResultCallback<Object[]> getGetAllCallback(
            final IPCGetResultCallback getResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // All-values variant: the whole Object[] result goes out as one parcelable, with GetAll
        // metric names and counter.
        return new GetResultCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] value) {
                try {
                    Log.d(TAG, "GetAll onSuccess callback");
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    IPCParcelableObject ipcObj = new IPCParcelableObject(value);
                    getResultCallback.onSuccess(ipcObj);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetAll success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetAll_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during get all call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // Failure metrics are published with errorCode before the client is told.
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    String errorDesc =
                            "Error in get All operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    getResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetAll failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetAll_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during get all call", e);
                }
            }
        };
    }

    /**
     * The method wraps the DeleteExpiredData GetResultCallback from local data store class to IPC
     */
    public GetResultCallback<Object[]> getDeleteExpiredDataCallback(
            final IPCGetResultCallback getResultCallback) {

        // Takes no MetricsManager, so it publishes nothing. With no separate DeadObjectException
        // catch, a dead client falls into the RemoteException catch and is only logged.
        return new GetResultCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] items) {
                try {
                    Log.d(TAG, "DeleteExpiredData onSuccess callback");
                    // The expired items array is sent whole, as in the expiry listener, but
                    // through a get-result callback.
                    IPCParcelableObject parcelableObj = new IPCParcelableObject(items);
                    getResultCallback.onSuccess(parcelableObj);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during getDeleteExpiredData call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // E.g. "Error in getDeleteExpiredData operation, error: locked" for the
                    // message "locked".
                    String errorStr =
                            "Error in getDeleteExpiredData operation, " + "error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorStr);
                    getResultCallback.onFailure(error);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during getDeleteExpiredData call", e);
                }
            }
        };
    }

    /**
     * The method wraps the Remove ResultCallback from local data store class to IPC and does the
     * required metrics creation and publish
     */
    public ResultCallback getRemoveCallback(
            final IPCRemoveResultCallback removeResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName,
            final String successMetricName) {

        // Remove wrapper: the same metrics-then-forward pattern as put, with Remove texts and
        // counter.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    Log.d(TAG, "Remove onSuccess callback");
                    // Published before the forward, so a remove that the client never hears about
                    // is still measured.
                    MetricUtils.publishSuccessMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, successMetricName);
                    removeResultCallback.onSuccess();
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Remove success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Remove_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during remove call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    MetricUtils.publishFailureMetrics(
                            metricsManager,
                            metricID,
                            startTime,
                            latencyMetricName,
                            successMetricName,
                            errorCode);
                    // E.g. "Error in remove operation, error: absent" for the message "absent".
                    String errorDesc =
                            "Error in remove operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    removeResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Remove failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_Remove_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during remove call", e);
                }
            }
        };
    }

    /**
     * The method wraps the GetAllNamespaces ResultCallback from local data store class to IPC and
     * does the required metrics creation and publish
     */
    public GetResultCallback<Object[]> getGetAllNamespacesCallback(
            final IPCGetResultCallback getResultCallback, final MetricsManager metricsManager) {

        // Namespace listing: no latency or success metrics, only dead-client counters with 1 and 0
        // under one name; the namespace array goes out as a single parcelable.
        return new GetResultCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] namespaces) {
                try {
                    Log.d(TAG, "GetAllNamespace onSuccess callback");
                    IPCParcelableObject parcelableObj = new IPCParcelableObject(namespaces);
                    getResultCallback.onSuccess(parcelableObj);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetAllNamespaces success", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetAllNamespaces_DeadObjectException_Success", 1);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during getAllNamespaces call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // E.g. "Error in getAllNamespaces operation, error: closed" for the message
                    // "closed".
                    String errorDesc =
                            "Error in getAllNamespaces operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    getResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in GetAllNamespaces failure", e);
                    MetricUtils.publishLongMetric(
                            metricsManager, "DS_GetAllNamespaces_DeadObjectException_Success", 0);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during getAllNamespaces call", e);
                }
            }
        };
    }

    /**
     * The method wraps the Contains ResultCallback from local data store class to IPC and does the
     * required metrics creation and publish
     */
    public ContainsResultCallback getContainsCallback(
            final IPCContainsResultCallback ipcContainsResultCallback,
            final MetricsManager metricsManager,
            final String metricID,
            final long startTime,
            final String latencyMetricName) {

        // Contains wrapper: it takes no success metric name and always uses the fixed
        // "DS_ContainsAPI_Success", and it never publishes a dead-client counter.
        return new ContainsResultCallback() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    // A null result is coerced to false before anything else, so logging, metrics
                    // and the client all see a non-null value.
                    result = (null == result) ? false : result;
                    Log.d(TAG, "Contains onSuccess callback : " + result);
                    // Boolean.TRUE.equals holds only for true. A found entry publishes success
                    // metrics, while a missing one goes through the failure overload without an
                    // error code, so "not contained" is recorded like a failed lookup under the
                    // same names.
                    if (Boolean.TRUE.equals(result)) {
                        MetricUtils.publishSuccessMetrics(
                                metricsManager,
                                metricID,
                                startTime,
                                latencyMetricName,
                                "DS_ContainsAPI_Success");
                    } else {
                        MetricUtils.publishFailureMetrics(
                                metricsManager,
                                metricID,
                                startTime,
                                latencyMetricName,
                                "DS_ContainsAPI_Success");
                    }
                    // The client receives the coerced value, e.g. a null from the store arrives as
                    // false.
                    ipcContainsResultCallback.onSuccess(result);
                } catch (DeadObjectException deadObjectException) {
                    // Logged only; unlike most wrappers, no counter is published here.
                    Log.w(TAG, "DeadObjectException in Contains success", deadObjectException);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during contains call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // Built before the metrics call; the errorCode does not reach the metrics on
                    // this path and travels only inside the IPCDataStoreError.
                    String errorDesc = "Error in contains operation, error: " + getErrorMessage(errorMessage);
                    // The success name is the fixed "DS_ContainsAPI_Success", as in onSuccess, so
                    // both paths record under the same pair of names.
                    MetricUtils.publishFailureMetrics(
                            metricsManager, metricID, startTime, latencyMetricName, "DS_ContainsAPI_Success");
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    ipcContainsResultCallback.onFailure(error);
                } catch (DeadObjectException deadObjectException) {
                    Log.w(TAG, "DeadObjectException in Contains failure", deadObjectException);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during contains call", e);
                }
            }
        };
    }

    /**
     * The method wraps the RemoveRegion ResultCallback from local data store class to IPC
     */
    public ResultCallback getRemoveRegionCallback(
            final IPCRemoveResultCallback removeResultCallback) {

        // Remove-region wrapper: no metrics on either path, though it shares the
        // IPCRemoveResultCallback type with getRemoveCallback.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    Log.d(TAG, "RemoveRegion onSuccess callback");
                    removeResultCallback.onSuccess();
                } catch (DeadObjectException e) {
                    Log.w(TAG, "DeadObjectException in Remove region success", e);
                } catch (RemoteException e) {
                    Log.e(TAG, " onSuccess: Error during remove region call", e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                try {
                    // E.g. "Error in remove region operation, error: busy" for the message "busy".
                    String errorDesc =
                            "Error in remove region operation, error: " + getErrorMessage(errorMessage);
                    IPCDataStoreError error = new IPCDataStoreError(errorCode, errorDesc);
                    removeResultCallback.onFailure(error);
                } catch (DeadObjectException e) {
                    // Dead clients are logged but not counted in this wrapper.
                    Log.w(TAG, "DeadObjectException in Remove region failure", e);
                } catch (RemoteException e) {
                    Log.e(TAG, " onFailure: Error during remove region call", e);
                }
            }
        };
    }

    /**
     * Joins code and text with " : ", e.g. (2, "closed") gives "2 : closed"; only the connect
     * failure log uses it.
     */
    private static String messageForError(int errorCode, String error) {
        return errorCode + " : " + error;
    }

    /**
     * Renders the full stack trace, causes included, into a string so it can be embedded in a
     * formatted Log.wtf message, where %s on the exception alone would give only its toString.
     */
    private String getExceptionStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * Substitutes a fixed description for null and returns any other string unchanged. Every
     * wrapper's failure path passes the store's message through here before logging or sending it.
     */
    private static String getErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return "JVM: Unable to create java string error message";
        } else {
            return errorMessage;
        }
    }
}
