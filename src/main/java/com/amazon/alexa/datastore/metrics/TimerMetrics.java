package com.amazon.alexa.datastore.metrics;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class will take care of creating metrics for TIMER metrics and emitting it.
 * It uses {@link MinervaMetricsManager} to emit metrics
 * It also takes care of caching the metrics information to calculate the time duration and emit the
 * metrics event
 */

public class TimerMetrics {
    private static final String TAG = TimerMetrics.class.getSimpleName();
    // Create static map for storing MetricName and Current system time
    private static final Map<String, Pair<String, Long>> sIDTimerMap = Collections.synchronizedMap(new HashMap<>());
    private final MinervaMetricsManager mMinervaMetricsManager;

    /**
     * Initializes {@link TimerMetrics} with {@link MinervaMetricsManager}
     **/
    public TimerMetrics(MinervaMetricsManager minervaMetricsManager) {
        Validate.notNull(minervaMetricsManager, "MinervaMetricsManager cannot be null");
        this.mMinervaMetricsManager = minervaMetricsManager;
    }

    /**
     * This will record the start time for the metric and save it locally.
     * It can be used to invoke multiple metrics time record at the same time.
     * Call this method when you want to start time for a metric
     *
     * @param metricName Name of metric for which we want to start timer
     * @param uniqueKey  Specify unique key to differentiate multiple invocation at the time of stopTimer
     **/
    public synchronized void startTimer(String metricName, String uniqueKey) {
        // A repeated start with the same key keeps the original start time and metric name; the
        // new metric name is ignored.
        if (sIDTimerMap.get(uniqueKey) == null) {
            sIDTimerMap.put(uniqueKey, Pair.of(metricName, System.currentTimeMillis()));
            Log.d(TAG, "Timer started for: Metric : " + metricName);
        } else {
            Log.d(TAG, "Timer already running for metric: " + metricName);
        }
    }

    /**
     * This will record the end time for the metric, calculate the total time taken and emit the metric
     * It will automatically remove the metric details once it is emitted
     * It will pick start time from sIDTimerMap and then calculate the total latency
     *
     * @param uniqueKey  Specify unique key to differentiate multiple invocation at the time of stopTimer
     **/
    public synchronized void stopTimer(String uniqueKey) {
        if (sIDTimerMap.get(uniqueKey) != null) {
            Long startTime = sIDTimerMap.get(uniqueKey).getValue();
            String metricName = sIDTimerMap.get(uniqueKey).getKey();
            Log.d(TAG, "Timer stopped for: Metric : " + metricName);
            // Removed before recording, so a second stop with the same key logs and emits nothing
            // even if recording fails.
            sIDTimerMap.remove(uniqueKey);

            Long endTime = System.currentTimeMillis();
            Long latency = endTime - startTime;
            Log.d(TAG, "Recorded Time: startTime" + startTime + " and endTime : " + endTime + " and latency: " + latency);

            //Record Minerva event to CW
            mMinervaMetricsManager.recordMinervaMetricToCW(metricName, latency);

        } else {
            Log.d(TAG, "Metrics timer doesn't exists. Not stopping : " + uniqueKey);
        }
    }

    /**
     * This will cancel the timer metrics
     *
     * @param uniqueKey  Specify unique key to differentiate multiple invocation at the time of stopTimer
     **/
    public synchronized void cancelTimer(String uniqueKey) {
        if (sIDTimerMap.get(uniqueKey) != null) {
            sIDTimerMap.remove(uniqueKey);
            Log.d(TAG, "Timer cancelled for: Metric ID: " + uniqueKey);
        } else {
            Log.d(TAG, "Timer doesn't exists with metricID: " + uniqueKey);
        }
    }
}
