package com.amazon.alexa.datastore.service.utils;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsConstants;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;

/**
 * Publishes the metrics of the data store service calls through the MetricsManager.
 */
public final class MetricUtils {

    /**
     * Only static helpers; no instances.
     */
    private MetricUtils() {}

    /**
     * Adds the latency since startTime and a success of 1 to the metric event, then publishes it.
     */
    public static void publishSuccessMetrics(final MetricsManager metricsManager, final String metricID,
                                             final long startTime, final String latencyMetricName,
                                             final String successMetricName) {
        publish(metricsManager, metricID, startTime, latencyMetricName, successMetricName, true);
    }

    /**
     * Adds the latency since startTime and a success of 0 to the metric event, then publishes it.
     */
    public static void publishFailureMetrics(final MetricsManager metricsManager, final String metricID,
                                             final long startTime, final String latencyMetricName,
                                             final String successMetricName) {
        publish(metricsManager, metricID, startTime, latencyMetricName, successMetricName, false);
    }

    /**
     * Same as the form without a code, with the error code added under the error type dimension.
     */
    public static void publishFailureMetrics(final MetricsManager metricsManager, final String metricID,
                                             final long startTime, final String latencyMetricName,
                                             final String successMetricName, final int errorCode) {
        // The dimension has to be added before publish, which publishes the event for metricID.
        metricsManager.addLong(metricID, MetricsConstants.DS_ERROR_TYPE_DIMENSION, (long) errorCode);
        publish(metricsManager, metricID, startTime, latencyMetricName, successMetricName, false);
    }

    /**
     * Records a single metric with the given value.
     */
    public static void publishLongMetric(final MetricsManager metricsManager, final String metricName,
                                         final long value) {
        // Logged directly by name, outside any event keyed by a metricID.
        metricsManager.logMinervaMetric(metricName, value);
    }

    private static void publish(final MetricsManager metricsManager, final String metricID, final long startTime,
                                final String latencyMetricName, final String successMetricName,
                                final boolean success) {
        // Latency and success go into the event for metricID, and publishEvent comes last so that
        // both are part of it.
        metricsManager.addLatency(metricID, latencyMetricName, startTime);
        metricsManager.addSuccess(metricID, successMetricName, success);
        metricsManager.publishEvent(metricID);
    }
}
