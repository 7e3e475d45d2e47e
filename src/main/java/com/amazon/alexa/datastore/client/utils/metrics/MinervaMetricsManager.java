/*
 * Owns the Minerva client and the event creator, both of which init() builds. Each
 * recordMinerva... method asks the event creator for an event, logs it at debug level and passes
 * it to record, which catches any Throwable from the client. The client is configured for the
 * us-east-1 region, with Build.DEVICE as device type and with OAuth, child-profile and
 * user-control verifiers. shutdownMinervaClient shuts that client down, and MetricsManager calls
 * it after its count and latency helpers.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.minerva.client.common.api.AmazonMinerva;
import com.amazon.minerva.client.common.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.common.api.MetricEvent;

import java.util.List;

import org.apache.commons.lang.Validate;

public class MinervaMetricsManager {
    private static final String TAG = MinervaMetricsManager.class.getSimpleName();
    private static final String RECORD_MINERVAMETRIC_CW = "recordMinervaMetricToCW Event: ";
    /**
     * One settings provider shared by all instances, and read only when a client is built.
     */
    private static final MetricUploadSettingsProvider PROVIDER = new MetricUploadSettingsProvider();
    private static final String CW_METRICS_REGION = "us-east-1";
    private Context mContext;
    private AmazonMinerva mMinervaClient;
    private MinervaEventCreator mMinervaEventCreator;

    public MinervaMetricsManager(final Context context) { 
        Validate.notNull(context, "Context cannot be null");
        this.mContext = context;
    }

    /**
     * Both fields stay null until this runs. Before that, record calls fail and
     * getNewEmptyMetricEvent throws.
     */
    public void init() {
        mMinervaClient = createAmazonMinervaClient();
        mMinervaEventCreator = createMinervaEventCreator();
    }

    /**
     * The metrics-collection flag is read once here and passed to the verifier as a boolean, so a
     * later change to the setting does not reach this client.
     */
    AmazonMinerva createAmazonMinervaClient() {
        return AmazonMinervaClientBuilder.standard(mContext)
                .withRegion(CW_METRICS_REGION)
                .withDeviceType(Build.DEVICE)
                .withOAuthProvider(new FOSAuthProvider())
                .withChildProfileVerifier(new FOSChildsProfileVerifier())
                .withUserControlVerifier(
                        new FOSMetricsCollectionVerifier(PROVIDER.isMetricsCollectionEnabled(mContext)))
                .build();
    }

    MinervaEventCreator createMinervaEventCreator() {
        return new MinervaEventCreator(mContext);
    }

    public AmazonMinerva getAmazonMinervaClient() {
        return mMinervaClient;
    }

    public MinervaEventCreator getMinervaEventCreator() {
        return mMinervaEventCreator;
    }

    public void recordMinervaMetricToCW(final String name, final Long val) {
        MetricEvent metricEvent = getMinervaEventCreator().createCWEvent(name, val);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + metricEvent.toString());
        record(metricEvent);
    }

    public void recordMinervaMetricWithDimensionToCW(String name, Long val,
                                                        String dimensionName, String dimensionVal) {
        MetricEvent metricEvent = getMinervaEventCreator().createCWEvent(name, val, dimensionName, dimensionVal);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + metricEvent.toString());
        record(metricEvent);
    }

    public void recordMinervaMetricToCW(final String name, final Long val, List<DimensionPayload> dimensions) {
        MetricEvent metricEvent = getMinervaEventCreator().createCWEvent(name, val, dimensions);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + metricEvent.toString());
        record(metricEvent);
    }

    public void recordMinervaMetricToCW(String name, Boolean val) {
        MetricEvent metricEvent = getMinervaEventCreator().createCWEvent(name, val);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + metricEvent.toString());
        record(metricEvent);
    }

    public void recordCustomMinervaMetricToCW(String name, Long val) {
        MetricEvent metricEvent = getMinervaEventCreator().createCustomCWEvent(name, val);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + metricEvent.toString());
        record(metricEvent);
    }

    /**
     * Any Throwable from the client, including one raised when init() has not run, is logged and
     * not rethrown, so callers never see a recording failure.
     */
    public void record(final MetricEvent metricEvent) {
        try {
            getAmazonMinervaClient().record(metricEvent);
        } catch (Throwable e) {
            Log.e(TAG, String.format("Error while recording minerva metrics for event %s. Error is: %s",
                metricEvent.toString(), e.getMessage()), e);
        }
    }

    /**
     * A shutdown error is logged at info level and swallowed. The client field is kept, so later
     * calls still go to the same client object.
     */
    public void shutdownMinervaClient() {
        try {
            Log.d(TAG, "Shutting down MinervaClient");
            getAmazonMinervaClient().shutdown();
        } catch (Throwable e) {
            Log.i(TAG, String.format("Error while shutting down minerva client %s", e.getMessage()), e);
        }
    }

    /**
     * Returns an event at the full sampling rate without common metrics, which addCommonMetrics
     * adds later at publish time.
     */
    public MetricEvent getNewEmptyMetricEvent() {
        return mMinervaEventCreator.createEmptyMetricEvent();
    }

    public MetricEvent addCommonMetrics(MetricEvent metricEvent) {
        return mMinervaEventCreator.addCommonMetrics(metricEvent);
    }
}
