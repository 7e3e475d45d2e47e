/*
 * Records metric events through a platform client built for the given deployment region, and shuts
 * that client down on request. The record method unwraps the event's delegate, which must be a
 * FireOSMetricEventAdapter, and hands its inner event to the client.
 */
package com.amazon.minerva.client.common.internal.fireos;

import android.content.Context;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.internal.AmazonMinervaAdapter;

public final class FireOSAmazonMinervaAdapter implements AmazonMinervaAdapter {
    private AmazonMinerva mMinervaClient;

    public FireOSAmazonMinervaAdapter(final Context context, final String deploymentRegion) {
        mMinervaClient = AmazonMinervaClientBuilder.standard(context).withRegion(deploymentRegion)
                .build();
    }

    protected FireOSAmazonMinervaAdapter() {}

    @Override
    public final void record(final MetricEvent metricEvent) {
        // The cast throws ClassCastException if the delegate is any other MetricEventAdapter type,
        // so recorded events must be built with the FireOS adapter.
        final com.amazon.minerva.client.api.MetricEvent fireOsMetricEvent =
                ((FireOSMetricEventAdapter)metricEvent.mMetricEventDelegate).mFireOsMetricEvent;
        mMinervaClient.record(fireOsMetricEvent);
    }

    @Override
    public final void shutdown() {
        mMinervaClient.shutdown();
    }
}
