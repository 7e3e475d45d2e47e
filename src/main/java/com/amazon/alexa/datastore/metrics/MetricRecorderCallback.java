package com.amazon.alexa.datastore.metrics;

/**
 * Callback to be used for recording metrics.
 */
public interface MetricRecorderCallback {
    /**
     * Records Count metrics
     * @param metricName name of the count metric to publish.
     * @param value value of the count metric
     * @param dimensionsJsonString JSON array containing dimensions that need to be published with the count metrics
     */
    void recordMetric(String metricName, long value, String dimensionsJsonString);

    /**
     * Creates a new empty metric event with ingress provided
     * @return uuid identifier for metric event
     */
    String createEmptyMetricEvent(String ingress);

    /**
     * Creates a new empty metric event with ingress and region provided
     * @return uuid identifier for metric event
     */
    String createEmptyMetricEvent(String ingress, String region);

    /**
     * Add String metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the string metric to publish.
     * @param value value of the string metric
     */
    void addString(String eventId, String metricName, String value);

    /**
     * Add Long metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the long metric to publish.
     * @param value value of the long metric
     */
    void addLong(String eventId, String metricName, long value);

    /**
     * Add latency metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the latency metric to publish.
     * @param startTime start time of latency metric
     */
    void addLatency(String eventId, String metricName, long startTime);

    /**
     * Publish event with already added values
     * @param eventId uuid identifier for metric event
     */
    void publishEvent(String eventId);
}
