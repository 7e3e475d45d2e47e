// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.kpi;

import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.metric.DataPointEnvelope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counts the client's health events and records the counts as one event. */
public final class PeriodicKPIReporter {
    public static final String TAG = "PeriodicKPIReporter";
    /** Count per "metric name:metric group". */
    public final Map<String, Integer> mCounts = new ConcurrentHashMap<>();
    private final MinervaServiceAndroidAdapter mAdapter;

    public PeriodicKPIReporter(final MinervaServiceAndroidAdapter adapter) {
        mAdapter = adapter;
    }

    public void recordKPIMetricEvents() {
        if (mCounts.isEmpty()) {
            return;
        }
        final List<DataPointEnvelope> dataPoints = new ArrayList<>();
        for (Map.Entry<String, Integer> count : mCounts.entrySet()) {
            dataPoints.add(new DataPointEnvelope(count.getKey(), "LONG", count.getValue().toString()));
        }
        mCounts.clear();
        mAdapter.record("", "KPI", "KPI", "", System.currentTimeMillis(), 0, dataPoints);
    }
}
