package com.amazon.alexa.datastore.metrics;

/**
 * Builds MetricRecorderCallback instances, either forwarding to a MetricsManager or discarding
 * every call.
 */
public class MetricsRecorderFactory {

    /**
     * Every callback method forwards one-to-one to the given manager with arguments unchanged;
     * nothing is buffered or checked here.
     */
    public static MetricRecorderCallback getMetricRecorderCallbackInstance(MetricsManager metricsManager) {
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricType, long metricVal, String dataStoreType) {
                // recordMetric goes to the manager's logMinervaMetric, the only method whose name
                // differs from the callback's.
                metricsManager.logMinervaMetric(metricType, metricVal, dataStoreType);
            }

            @Override
            public String createEmptyMetricEvent(String emptyMetricEvent) {
                return metricsManager.createEmptyMetricEvent(emptyMetricEvent);
            }

            @Override
            public String createEmptyMetricEvent(String metricType, String dataStoreType) {
                return metricsManager.createEmptyMetricEvent(metricType, dataStoreType);
            }

            @Override
            public void addLong(String metricEventId, String metricType, long metricVal) {
                metricsManager.addLong(metricEventId, metricType, metricVal);
            }

            @Override
            public void addLatency(String metricEventId, String metricType, long metricVal) {
                metricsManager.addLatency(metricEventId, metricType, metricVal);
            }

            @Override
            public void addString(String metricEventId, String metricType, String metricVal) {
                metricsManager.addString(metricEventId, metricType, metricVal);
            }

            @Override
            public void publishEvent(String metricEventId) {
                metricsManager.publishEvent(metricEventId);
            }
        };
    }

    /**
     * No-op recorder for callers without a MetricsManager: records nothing, and both create
     * methods return a fixed id.
     */
    public static MetricRecorderCallback getMetricRecorderCallbackInstance() {
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricType, long metricVal, String dataStoreType) {
            }

            @Override
            public String createEmptyMetricEvent(String emptyMetricEvent) {
                // Callers can still pass this id to the add and publish methods, which ignore it,
                // so code paths stay the same without a real event.
                return "DUMMY_METRIC_ID";
            }

            @Override
            public String createEmptyMetricEvent(String metricType, String dataStoreType) {
                return "DUMMY_METRIC_ID";
            }

            @Override
            public void addLong(String metricEventId, String metricType, long metricVal) {
            }

            @Override
            public void addLatency(String metricEventId, String metricType, long metricVal) {
            }

            @Override
            public void addString(String metricEventId, String metricType, String metricVal) {
            }

            @Override
            public void publishEvent(String metricEventId) {
            }
        };
    }

}
