package com.amazon.minerva.client.thirdparty.api.callback;

/**
 * All recording of metrics is done without a need for a callback.
 */
public final class NoOpMetricRecordCallback {
}
