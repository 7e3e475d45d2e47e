/*
 * Declares the hooks a host supplies for metrics: recordMetric takes one value with its dimensions
 * as a JSON string. The other methods build an event step by step, addressed by the String id that
 * createEmptyMetricEvent returns.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

/*Callback interface used to record and publish metrics*/

public interface MetricRecorderCallback {
    void recordMetric(String metricName, long metricValue, String jsonDimensions);
    String createEmptyMetricEvent(String ingress);
    String createEmptyMetricEvent(String ingress, String regionName);
    void addString(String metricEventId, String dimensionName, String dimensionValue);
    void addLong(String metricEventId, String dimensionName, long dimensionValue);
    void addLatency(String metricEventId, String dimensionName, long startTime);
    void publishEvent(String metricEventId);
}
