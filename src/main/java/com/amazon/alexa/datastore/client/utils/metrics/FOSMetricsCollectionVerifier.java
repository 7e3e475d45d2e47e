package com.amazon.alexa.datastore.client.utils.metrics;

import com.amazon.minerva.client.common.compliance.UserControlVerifier;

/**
 * Reports whether the user allows usage metrics to be collected, as read from the device setting
 * when the metrics client is built.
 */
public class FOSMetricsCollectionVerifier implements UserControlVerifier {
    /**
     * Captured once at construction, so this instance never sees later changes to the device
     * setting.
     */
    private final boolean mIsMetricsCollectionEnabled;

    public FOSMetricsCollectionVerifier(boolean isMetricsCollectionEnabled) {
        mIsMetricsCollectionEnabled = isMetricsCollectionEnabled;
    }

    @Override
    public boolean isUsageCollectionEnabled() {
        return mIsMetricsCollectionEnabled;
    }
}
