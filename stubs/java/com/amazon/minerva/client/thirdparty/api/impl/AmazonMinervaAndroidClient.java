// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.api.impl;

import android.content.Context;

import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;
import com.amazon.minerva.client.thirdparty.sample.MetricEventSampler;

/** The Android metrics client of one region: checks events and hands them to the service adapter. */
public final class AmazonMinervaAndroidClient {
    public static final String TAG = "AmazonMinervaAndroidCl";

    public final String region;
    public final MinervaServiceAndroidAdapter mMinervaServiceAndroidAdapter;
    public final MetricEventSampler mMetricEventSampler;
    /** Throttling is set by the upload service's configuration, which leaves it off here. */
    public final ThrottleConfiguration mThrottleConfiguration = new ThrottleConfiguration();
    public final MetricEventThrottler mMetricEventThrottler = new MetricEventThrottler();

    public AmazonMinervaAndroidClient(final Context context, final MinervaServiceAndroidAdapter adapter,
                                      final String region, final String deviceType) {
        this.region = region;
        mMinervaServiceAndroidAdapter = adapter;
        mMetricEventSampler = new MetricEventSampler(adapter);
    }

    /** An event is valid with a group, a schema, at least one value and no invalid key. */
    public boolean isMetricEventValid(final MetricEvent metricEvent) {
        return metricEvent.mMetricGroupId != null && metricEvent.mSchemaId != null
                && !metricEvent.mKeyValuePairs.isEmpty() && metricEvent.mNumInvalidKeyValuePairs == 0;
    }

    public void reportKPI(final String metricName, final String metricGroupId) {
        mMinervaServiceAndroidAdapter.mPeriodicKPIReporter.mCounts.merge(metricName + ":" + metricGroupId, 1, Integer::sum);
    }

    /** Throttling switch: 1 turns the throttler on. */
    public static final class ThrottleConfiguration {
        public int mThrottleSwitch;
    }

    /** Throttles nothing while the upload service sets no limits. */
    public static final class MetricEventThrottler {
        public boolean shouldThrottleMetricEvent(final MetricEvent metricEvent) {
            return false;
        }
    }
}
