package com.amazon.alexa.datastore.client.utils.metrics;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Latency timers keyed by a caller-chosen ID. The map is static and synchronized, as the locks are
 * per instance and two TimerMetrics objects do not exclude each other.
 */
public class TimerMetrics {
    // Container to store the Timer values
    // 1. Value is a Pair<Metric Name, Starting Time> tuple
    // 2. Key is a Unique ID to map to this specific entry in HashMap
    private static final Map<String, Pair<String, Long>> sIDTimerMap = Collections.synchronizedMap(new HashMap<>());

    private static final String TAG = TimerMetrics.class.getSimpleName();

    private final MinervaMetricsManager mMinervaMetricsManager;

    /**
     * Constructor that takes the minerva metrics manager as a parameter
     * @param minervaMetricsManager The minerva metrics manager instance to use.
     */
    public TimerMetrics(final MinervaMetricsManager minervaMetricsManager) {
        Validate.notNull(minervaMetricsManager, "MinervaMetricsManager cannot be null");
        this.mMinervaMetricsManager = minervaMetricsManager;
    }

    /**
     * To start a timer associated with a specific metrics type
     * @param metricName The metric name
     * @param metricID The metric id
     */
    public synchronized void startTimer(final String metricName, final String metricID) {
        // A second start with a running ID is ignored, so the original start time is kept.
        if (sIDTimerMap.get(metricID) == null) {
            sIDTimerMap.put(metricID, Pair.of(metricName, System.currentTimeMillis()));
            Log.d(TAG, "Timer started for: Metric : " + metricName + " and ID: " + metricID);
        } else {
            Log.w(TAG, "Timer already running for metric: " + metricName + " with metricID: " + metricID);
        }
    }

    /**
     * Function to stop timer
     * @param metricID timer id
     */
    public synchronized void stopTimer(final String metricID) {
        if (sIDTimerMap.get(metricID) != null) {
            Long startTime = sIDTimerMap.get(metricID).getValue();
            String metricName = sIDTimerMap.get(metricID).getKey();

            Log.d(TAG, "Timer stopped for: Metric : " + metricName + " and ID: " + metricID);
            // The entry is removed before recording, so a failure while recording still leaves no
            // stale timer behind.
            sIDTimerMap.remove(metricID);

            // Recording the latency time to Cloud Watch
            Long endTime = System.currentTimeMillis();
            // For example, a timer started at 5000 and stopped at 5320 records 320 milliseconds
            // under the metric name given at start.
            Long diff = endTime - startTime;

            Log.d(TAG, "Recorded Time: startTime" + startTime + " and endTime : " + endTime + " and latency: "+diff);

            // Record minerva metrics for timer with metric name
            mMinervaMetricsManager.recordMinervaMetricToCW(metricName, diff);

        } else {
            Log.w(TAG, "Metrics timer doesn't exists. Not stopping : " + metricID);
        }
    }

    /**
     * Remove the timer running based on provided metric id. This doesn't record any metric.
     * @param metricID timer id
     */
    public synchronized void cancelTimer(final String metricID) {
        if (sIDTimerMap.get(metricID) != null) {
            sIDTimerMap.remove(metricID);
            Log.d(TAG, "Timer cancelled for: Metric ID: " + metricID);
        } else {
            Log.w(TAG, "Timer doesn't exists with metricID: " + metricID);
        }
    }
}
