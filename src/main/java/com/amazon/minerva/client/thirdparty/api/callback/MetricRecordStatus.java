package com.amazon.minerva.client.thirdparty.api.callback;

/**
 * Used to return the metric record status.
 */
public final class MetricRecordStatus {
    /**
     * The metric event failed eligibility for recording and was dropped.
     * It happens when the metric event is invalid.
     */
    public static final int INVALID_METRIC_EVENT = 2;

    /**
     * The metric event failed eligibility for recording and was dropped.
     * It happens due to the sampling logic.
     */
    public static final int SAMPLED = 3;

    /**
     * The metric event failed eligibility for recording and was throttled.
     * It happens due to the throttling logic.
     */
    public static final int THROTTLED = 1;
    
    /**
     * Not allowed to be instantiated.
     */
    protected MetricRecordStatus() {
        // Not allowed to be instantiated
    }
}
