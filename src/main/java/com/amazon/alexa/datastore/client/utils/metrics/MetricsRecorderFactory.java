/*
 * Builds MetricRecorderCallback implementations. One forwards every call one-to-one to a given
 * MetricsManager, and the other does nothing and returns a fixed ID.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

public class MetricsRecorderFactory {
    public static MetricRecorderCallback getMetricRecorderCallbackInstance(MetricsManager metricsManager) {
        // The anonymous class captures metricsManager. Each primitive long is boxed to a Long when
        // it is passed to the manager.
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricName, long value, String jsonDimensions) {
                // An empty jsonDimensions string records the metric without dimensions. Any other
                // value must be a JSON array of dimension payloads.
                metricsManager.logMinervaMetric(metricName, value, jsonDimensions);
            }

            @Override
            public String createEmptyMetricEvent(String ingress) {
                return metricsManager.createEmptyMetricEvent(ingress);
            }

            @Override
            public String createEmptyMetricEvent(String ingress, String regionName) {
                return metricsManager.createEmptyMetricEvent(ingress, regionName);
            }

            @Override
            public void addLong(String bucketID, String metricName, long value) {
                metricsManager.addLong(bucketID, metricName, value);
            }

            @Override
            public void addLatency(String bucketID, String metricName, long startTime) {
                metricsManager.addLatency(bucketID, metricName, startTime);
            }

            @Override
            public void addString(String bucketID, String metricKey, String metricValue) {
                metricsManager.addString(bucketID, metricKey, metricValue);
            }

            @Override
            public void publishEvent(String bucketID) {
                metricsManager.publishEvent(bucketID);
            }
        };
    }

    /**
     * Every create call returns the same constant ID, so the IDs do not tell events apart. Every
     * other call returns without doing anything.
     */
    public static MetricRecorderCallback getMetricRecorderCallbackInstance() {
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricName, long value, String jsonDimensions) {

            }

            @Override
            public String createEmptyMetricEvent(String ingress) {
                return "DUMMY_METRIC_ID";
            }

            @Override
            public String createEmptyMetricEvent(String ingress, String regionName) {
                return "DUMMY_METRIC_ID";
            }

            @Override
            public void addLong(String bucketID, String metricName, long value) {

            }

            @Override
            public void addLatency(String bucketID, String metricName, long startTime) {

            }

            @Override
            public void addString(String bucketID, String metricKey, String metricValue) {

            }

            @Override
            public void publishEvent(String bucketID) {

            }
        };
    }
}
