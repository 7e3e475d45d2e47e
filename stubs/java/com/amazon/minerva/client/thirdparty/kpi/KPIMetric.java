// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.kpi;

/** The client's own health counters. */
public enum KPIMetric {
    THROTTLE("Throttle"),
    SAMPLE("Sample");

    public final String metricName;

    KPIMetric(final String metricName) {
        this.metricName = metricName;
    }
}
