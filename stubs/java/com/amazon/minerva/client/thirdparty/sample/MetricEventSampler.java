// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.sample;

import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;

/** Samples events by their rate, or by the configured default rate. */
public final class MetricEventSampler {
    public final MinervaServiceAndroidAdapter mMinervaServiceAndroidAdapter;
    public SamplingConfiguration mSamplingconfiguration;

    public MetricEventSampler(final MinervaServiceAndroidAdapter adapter) {
        mMinervaServiceAndroidAdapter = adapter;
    }

    /** The configured sampling rates. */
    public static final class SamplingConfiguration {
        public int mDefaultSamplingRate;
    }
}
