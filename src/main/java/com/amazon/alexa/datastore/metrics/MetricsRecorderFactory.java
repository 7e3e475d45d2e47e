/*
 * Builds MetricRecorderCallback instances of two kinds: one that passes every call, with its
 * arguments unchanged, to a given MetricsManager, and one that ignores all input. Each call
 * returns a new anonymous object that holds no state beyond the captured manager. In the no-op
 * kind, both createEmptyMetricEvent overloads return the same fixed id string. Callers can
 * therefore still pass that id on to addLong, addLatency, addString and publishEvent without a
 * null check, though nothing is recorded.
 */
package com.amazon.alexa.datastore.metrics;

public class MetricsRecorderFactory {

    /**
     * Each method calls the MetricsManager method of the same name, except recordMetric, which
     * calls logMinervaMetric. The captured manager is not null-checked here, so a null argument
     * only fails with NullPointerException when a method of the callback is first called.
     */
    public static MetricRecorderCallback getMetricRecorderCallbackInstance(MetricsManager metricsManager) {
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricName, long value, String dimensionsJsonString) {
                metricsManager.logMinervaMetric(metricName, value, dimensionsJsonString);
            }

            @Override
            public String createEmptyMetricEvent(String ingress) {
                return metricsManager.createEmptyMetricEvent(ingress);
            }

            @Override
            public String createEmptyMetricEvent(String ingress, String region) {
                return metricsManager.createEmptyMetricEvent(ingress, region);
            }

            @Override
            public void addLong(String eventId, String metricName, long value) {
                metricsManager.addLong(eventId, metricName, value);
            }

            @Override
            public void addLatency(String eventId, String metricName, long startTime) {
                metricsManager.addLatency(eventId, metricName, startTime);
            }

            @Override
            public void addString(String eventId, String metricName, String value) {
                metricsManager.addString(eventId, metricName, value);
            }

            @Override
            public void publishEvent(String eventId) {
                metricsManager.publishEvent(eventId);
            }
        };
    }

    /**
     * Gives a callback that works where no manager exists: every add and publish call does
     * nothing, and no event id is ever stored or checked.
     */
    public static MetricRecorderCallback getMetricRecorderCallbackInstance() {
        return new MetricRecorderCallback() {
            @Override
            public void recordMetric(String metricName, long value, String dimensionsJsonString) {
            }

            @Override
            public String createEmptyMetricEvent(String ingress) {
                return "DUMMY_METRIC_ID";
            }

            @Override
            public String createEmptyMetricEvent(String ingress, String region) {
                return "DUMMY_METRIC_ID";
            }

            @Override
            public void addLong(String eventId, String metricName, long value) {
            }

            @Override
            public void addLatency(String eventId, String metricName, long startTime) {
            }

            @Override
            public void addString(String eventId, String metricName, String value) {
            }

            @Override
            public void publishEvent(String eventId) {
            }
        };
    }

}
