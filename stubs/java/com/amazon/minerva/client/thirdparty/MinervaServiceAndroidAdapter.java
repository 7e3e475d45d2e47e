// Stand-in for the generic metrics client library (not served by any registry).
// The upload service behind it is not rebuilt: the adapter keeps each event that it is handed, so
// that a run can read the metrics back.
package com.amazon.minerva.client.thirdparty;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.minerva.client.thirdparty.kpi.PeriodicKPIReporter;
import com.amazon.minerva.client.thirdparty.metric.DataPointEnvelope;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The process's link to the metrics upload service. */
public final class MinervaServiceAndroidAdapter {
    public static final String TAG = "MinervaServiceAndroidAd";
    /** The data points of each recorded event, oldest first. */
    public static final List<List<DataPointEnvelope>> RECORDED = new CopyOnWriteArrayList<>();
    private static MinervaServiceAndroidAdapter sInstance;

    public final PeriodicKPIReporter mPeriodicKPIReporter = new PeriodicKPIReporter(this);
    public MinervaServiceManager mMinervaServiceManager;
    public HandlerThread mMainThread;

    public static synchronized MinervaServiceAndroidAdapter getInstance(final Context context,
                                                                        final boolean isRunInitialUpload) {
        if (sInstance == null) {
            sInstance = new MinervaServiceAndroidAdapter();
        }
        return sInstance;
    }

    public void record(final String region, final String metricGroupId, final String schemaId, final String eventId,
                       final long epochMillis, final int timeZoneOffsetMinutes,
                       final List<DataPointEnvelope> dataPoints) {
        Log.d(TAG, String.format("record %s %s/%s %s", region, metricGroupId, schemaId, dataPoints));
        RECORDED.add(dataPoints);
    }
}
