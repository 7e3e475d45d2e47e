// Stand-in for the Fire OS metrics client (not served by any registry).
package com.amazon.minerva.client.api;

/** Client of the Fire OS system metrics service. */
public interface AmazonMinerva {
    void record(MetricEvent metricEvent);

    void shutdown();
}
