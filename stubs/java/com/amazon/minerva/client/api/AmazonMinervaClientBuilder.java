// Stand-in for the Fire OS metrics client (not served by any registry). The Fire OS system
// metrics service is a part of the device and is not rebuilt: the client keeps what it is given.
package com.amazon.minerva.client.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Builds a client of the Fire OS system metrics service for one region. */
public final class AmazonMinervaClientBuilder {
    /** Events handed to the system metrics service, oldest first. */
    public static final List<MetricEvent> RECORDED = new CopyOnWriteArrayList<>();

    private String mRegion;

    private AmazonMinervaClientBuilder() {
    }

    public static AmazonMinervaClientBuilder standard(final Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(final String region) {
        mRegion = region;
        return this;
    }

    public AmazonMinerva build() {
        if (mRegion == null || mRegion.isEmpty()) {
            throw new IllegalStateException("withRegion must be called with a valid region before build.");
        }
        return new AmazonMinerva() {
            @Override
            public void record(final MetricEvent metricEvent) {
                RECORDED.add(metricEvent);
            }

            @Override
            public void shutdown() {
            }
        };
    }
}
