package com.amazon.alexa.datastore.client;

import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.client.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.client.callback.CreateNamespaceResultCallback;
import com.amazon.alexa.datastore.client.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.callback.NotificationListener;
import com.amazon.alexa.datastore.client.callback.PutResultCallback;
import com.amazon.alexa.datastore.client.callback.RemoveResultCallback;
import com.amazon.alexa.datastore.client.callback.UnsubscribeResultCallback;
import com.amazon.alexa.datastore.client.error.DataStoreError;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.service.client.IPCContainsResultCallback;
import com.amazon.alexa.datastore.service.client.IPCCreateNamespaceResultCallback;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCParcelableObject;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCRemoveResultCallback;
import com.amazon.alexa.datastore.service.client.IPCUnsubscribeResultCallback;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper class that creates the IPC callbacks for the various DataStore operations and
 * forwards their results to the client callbacks.
 */
public class CallbackWrapper {
    private static final String TAG = CallbackWrapper.class.getName();

    /**
     * Helper method to create and return a callback for a create namespace request.
     *
     * Records the latency metric and forwards the result to the client callback.
     */
    public IPCCreateNamespaceResultCallback getCreateNamespaceCallback(final CreateNamespaceResultCallback createNamespaceResultCallback,
                                                                       final MetricsManager manager, final String metricID, final long startTime,
                                                                       final int traceId) {
        return new IPCCreateNamespaceResultCallback.Stub() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "Create namespace onSuccess callback");
                // Latency is measured from the caller's start time to the moment the result
                // arrives, and is recorded for both outcomes before the client is told, so
                // failures are included in the metric.
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>("DS_Client_CreateNamespaceAPI_Latency",
                        System.currentTimeMillis() - startTime)), true);
                createNamespaceResultCallback.onSuccess(traceId);
            }

            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Create namespace onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>("DS_Client_CreateNamespaceAPI_Latency",
                        (System.currentTimeMillis() - startTime))), true);
                // The service error is converted into the client error type before it is handed
                // on, so clients never see the IPC error type.
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                createNamespaceResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }


    /**
     * Helper method to create and return a callback for a put request.
     *
     * Records the latency metric and forwards the result to the client callback.
     */
    public IPCPutResultCallback getPutCallback(final PutResultCallback putResultCallback, final MetricsManager manager,
                                               final String metricID, final String latencyMetricName,
                                               final long startTime, final int traceId) {
        return new IPCPutResultCallback.Stub() {

            /**
             * This is a callback from service-side when the request is processed successfully.
             */
            @Override
            public void onSuccess() {
                Log.d(TAG, "Put onSuccess callback");
                // Put, get, remove and contains take the metric name from the caller, so one
                // wrapper can serve several API metrics.
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        System.currentTimeMillis() - startTime)), true);
                putResultCallback.onSuccess(traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Put onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        (System.currentTimeMillis() - startTime))), true);
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                putResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a callback for a get request.
     *
     * Records the latency metric and forwards the result to the client callback.
     */
    @SuppressWarnings("unchecked")
    public <T> IPCGetResultCallback getGetCallback(final GetResultCallback<T> getResultCallback, final MetricsManager manager,
                                                   final String metricID, final String latencyMetricName,
                                                   final long startTime, final int traceId) {
        return new IPCGetResultCallback.Stub() {

            /**
             * This is a callback from service-side when the request is processed successfully.
             * @param wrappedObject Actual object which should be returned.
             */
            @Override
            public void onSuccess(final IPCParcelableObject wrappedObject) {
                Log.d(TAG, "Get onSuccess callback");
                // A null wrapper gives the client a null value on success, so a null result is not
                // treated as a failure.
                T value = null;
                if (Objects.nonNull(wrappedObject)) {
                    // The cast is unchecked, so a type mismatch only shows up when the client
                    // first uses the value as T, not here.
                    value = (T) wrappedObject.getObject();
                }
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        System.currentTimeMillis() - startTime)), true);
                getResultCallback.onSuccess(value, traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Get onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        (System.currentTimeMillis() - startTime))), true);
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                getResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a callback for a remove request.
     *
     * Records the latency metric and forwards the result to the client callback.
     */
    public IPCRemoveResultCallback getRemoveCallback(final RemoveResultCallback removeResultCallback, final MetricsManager manager,
                                                     final String metricID, final String latencyMetricName,
                                                     final long startTime, final int traceId) {
        return new IPCRemoveResultCallback.Stub() {

            /**
             * This is a callback from service-side when the request is processed successfully.
             */
            @Override
            public void onSuccess() {
                Log.d(TAG, "Remove onSuccess callback");
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        System.currentTimeMillis() - startTime)), true);
                removeResultCallback.onSuccess(traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Remove onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        (System.currentTimeMillis() - startTime))), true);
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                removeResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a callback for a get all namespaces request.
     *
     * Forwards the result to the client callback.
     */
    @SuppressWarnings("unchecked")
    public <T> IPCGetResultCallback getGetAllNamespacesCallback(final GetResultCallback<T> getResultCallback,
                                                                final int traceId) {
        // Unlike get, this path records no latency and needs no metrics manager.
        return new IPCGetResultCallback.Stub() {

            /**
             * This is a callback from service-side when the request is processed successfully.
             * @param wrappedObject Actual object which should be returned.
             */
            @Override
            public void onSuccess(final IPCParcelableObject wrappedObject) {
                Log.d(TAG, "GetAllNamespace onSuccess callback");
                T value = null;
                if (Objects.nonNull(wrappedObject)) {
                    value = (T) wrappedObject.getObject();
                }
                getResultCallback.onSuccess(value, traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("getAllNamespaces onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                getResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a listener for a subscribe request.
     *
     * @param notificationListener a NotificationListener object.
     * @param traceId a trace id passed back to the listener with each event.
     * @return IPCNotificationListener object that abstracts NotificationListener.
     */
    public IPCNotificationListener getNotificationListener(final NotificationListener notificationListener, final int traceId) {
        return new IPCNotificationListener.Stub() {

            /**
             * This is a callback which will provide all the changes done.
             *
             * @param notificationTypeValue a integer value representing the notification.
             * @param notificationKey notification key.
             * @param wrappedObject object returned by the service.
             */
            @Override
            public void onNotification(final int notificationTypeValue, final String notificationKey,
                                       final IPCParcelableObject wrappedObject) {
                Log.d(TAG, "NotificationListener onNotification callback");
                // An integer with no matching type gives a null type, which is passed to the
                // listener unchanged.
                final NotificationType notificationType = NotificationType.valueOf(notificationTypeValue);
                Object value = null;
                // A null wrapper reaches the listener as a null value rather than an error, for
                // example when a notification carries no object.
                if (Objects.nonNull(wrappedObject)) {
                    value = wrappedObject.getObject();
                }
                notificationListener.onNotification(notificationType, notificationKey, value, traceId);
            }

            /**
             * This is a callback from the service-side when an error occurs.
             * @param ipcDataStoreError IPCDataStoreError instance which represents the error object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("NotificationListener onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                notificationListener.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a callback for one subscription of an unsubscribe request.
     *
     * The client callback is notified once all subscriptions of the request have reported back.
     */
    public IPCUnsubscribeResultCallback getUnsubscribeResultCallback(final UnsubscribeResultCallback callback, final int traceId,
                                                                      final String subId, final AtomicInteger callbackCount,
                                                                      final Map<String, String> unsubscribeFailures,
                                                                      final Map<Integer, Set<String>> traceIdToSubId) {
        return new IPCUnsubscribeResultCallback.Stub() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "UnsubscribeResultCallback onSuccess called");
                // Success records nothing in the failure map; it only counts toward the total the
                // request is waiting on.
                handleClientCallback(callbackCount, callback, unsubscribeFailures, traceIdToSubId, traceId);
            }

            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("UnsubscribeResultCallback onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                // The failure is recorded before the count is decremented, so the last callback to
                // finish sees every error from its siblings when it builds the message.
                unsubscribeFailures.put(subId, ipcDataStoreError.getErrorMessage());
                handleClientCallback(callbackCount, callback, unsubscribeFailures, traceIdToSubId, traceId);
            }

            private void handleClientCallback(final AtomicInteger callbackCount, final UnsubscribeResultCallback callback,
                                              final Map<String, String> unsubscribeFailures,
                                              final Map<Integer, Set<String>> traceIdToSubId,
                                              final int traceId) {
                // Only the call that brings the shared count to zero reports to the client, so the
                // client callback fires once per unsubscribe request no matter how many
                // subscriptions it covered. With a null callback the count still drops, but
                // nothing is reported and the trace entry is left as it is.
                if (callbackCount.decrementAndGet() == 0 && callback != null) {
                    if (unsubscribeFailures.isEmpty()) {
                        callback.onSuccess();
                        // The trace entry is dropped only when every subscription was removed, so
                        // a later lookup by this trace id finds nothing left to unsubscribe.
                        traceIdToSubId.remove(traceId);
                    } else {
                        final StringBuilder stringBuilder = new StringBuilder("Error while unsubscribing.");
                        // One sentence is added per failed subscription, so the message grows with
                        // the number of failures, and its order follows the iteration order of the
                        // map that was passed in.
                        for (final Map.Entry<String, String> subIdToErrorDetail : unsubscribeFailures.entrySet()) {
                            stringBuilder.append(String.format(" Subscription Id %s failed due to %s.",
                                    subIdToErrorDetail.getKey(), subIdToErrorDetail.getValue()));
                        }
                        callback.onFailure(new DataStoreError(DataStoreError.ErrorCode.UnsubscribeError, stringBuilder.toString()));
                        // On partial failure the trace entry is kept but shrunk to the failed ids:
                        // with subscriptions a, b and c where only b failed, the set becomes {b},
                        // so a retry works only on what is still live.
                        final Set<String> failedSubIds = traceIdToSubId.get(traceId);
                        if (failedSubIds != null) {
                            failedSubIds.retainAll(unsubscribeFailures.keySet());
                        }
                    }
                }
            }
        };
    }

    /**
     * Helper method to create and return a callback for a contains request.
     *
     * Records the latency metric and forwards the result to the client callback.
     */
    public IPCContainsResultCallback getContainsCallback(final ContainsResultCallback containsResultCallback,
                                                         final MetricsManager manager, final String metricID,
                                                         final String latencyMetricName, final long startTime,
                                                         final int traceId) {
        return new IPCContainsResultCallback.Stub() {

            /**
             * This is a callback from service-side when the request is processed successfully.
             */
            @Override
            public void onSuccess(final boolean containsValue) {
                Log.d(TAG, "Contains onSuccess callback");
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        System.currentTimeMillis() - startTime)), true);
                containsResultCallback.onSuccess(containsValue, traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Contains onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                manager.recordDimensions(metricID, Arrays.asList(new Pair<>(latencyMetricName,
                        (System.currentTimeMillis() - startTime))), true);
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                containsResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }

    /**
     * Helper method to create and return a callback for a remove region request.
     *
     * Forwards the result to the client callback.
     */
    public IPCRemoveResultCallback getRemoveRegionCallback(final RemoveResultCallback removeResultCallback,
                                                           final int traceId) {
        // Region removal records no latency metric, unlike a plain remove.
        return new IPCRemoveResultCallback.Stub() {
            /**
             * This is a callback from service-side when the remove region request is processed successfully.
             */
            @Override
            public void onSuccess() {
                Log.d(TAG, "Remove region onSuccess callback");
                removeResultCallback.onSuccess(traceId);
            }

            /**
             * This is a callback from service-side when request fails to get processed.
             * @param ipcDataStoreError IPCDataStoreError object.
             */
            @Override
            public void onFailure(final IPCDataStoreError ipcDataStoreError) {
                Log.e(TAG, String.format("Remove region onFailure callback, Error: %s", ipcDataStoreError.getErrorMessage()));
                final DataStoreError dataStoreError = new DataStoreError(ipcDataStoreError);
                removeResultCallback.onFailure(dataStoreError, traceId);
            }
        };
    }
}
