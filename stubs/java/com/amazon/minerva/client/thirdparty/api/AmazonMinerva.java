// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.api;

/** Client that takes metric events for upload. */
public interface AmazonMinerva {
    void record(MetricEvent metricEvent);

    void shutdown();
}
