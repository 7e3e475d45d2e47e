/*
 * Wraps a Minerva AmazonMinerva client and a MinervaEventCreator so callers can record metrics by
 * name and value. init must run after construction: it builds the client and the creator, and
 * until then both fields are null. Each recordMinervaMetric method asks the creator for a complete
 * event, logs it at debug level, then passes it to record. record forwards the event to the client
 * and logs, rather than rethrows, any Throwable. getNewEmptyMetricEvent and addCommonMetrics
 * expose the creator's steps to callers that build events by hand.
 */
package com.amazon.alexa.datastore.metrics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.minerva.client.common.api.AmazonMinerva;
import com.amazon.minerva.client.common.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.common.api.MetricEvent;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * This class will take care of recording Minerva Metrics. It provides wrapper to emit metrics
 **/
public class MinervaMetricsManager {

    private static final String CW_METRICS_REGION = "us-east-1";
    private static final String TAG = MinervaMetricsManager.class.getSimpleName();
    private static final String RECORD_MINERVAMETRIC_CW = "recordMinervaMetricToCW Event: ";
    /**
     * Shared by all instances and queried only when a client is built, so the collection setting
     * is read once per createAmazonMinervaClient call.
     */
    private static final MetricUploadSettingsProvider PROVIDER = new MetricUploadSettingsProvider();

    private Context mContext;
    private MinervaEventCreator mMinervaEventCreator;
    private AmazonMinerva mMinervaClient;

    public MinervaMetricsManager(Context context) {
        Validate.notNull(context, "Context cannot be null");
        mContext = context;
    }

    public void init() {
        // Calling init again replaces both fields with new objects without shutting down the
        // earlier client.
        mMinervaClient = createAmazonMinervaClient();
        mMinervaEventCreator = createMinervaEventCreator();
    }

    /**
     * Package-private and not final, so a subclass in the same package can replace it. The
     * user-control verifier gets the collection setting as a boolean taken at build time.
     */
    AmazonMinerva createAmazonMinervaClient() {
        return AmazonMinervaClientBuilder.standard(mContext)
                .withRegion(CW_METRICS_REGION)
                .withDeviceType(Build.DEVICE)
                .withOAuthProvider(new FOSAuthProvider())
                .withChildProfileVerifier(new FOSChildsProfileVerifier())
                .withUserControlVerifier(new FOSMetricsCollectionVerifier(PROVIDER.isMetricsCollectionEnabled(mContext)))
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

    /**
     * The overloads differ only in which creator method builds the event. An exception while
     * building the event, for example before init, reaches the caller, while one thrown by the
     * client is caught in record.
     */
    public void recordMinervaMetricToCW(String name, Long value){
        MetricEvent minervaMetric = getMinervaEventCreator().createCWEvent(name, value);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + minervaMetric.toString());
        record(minervaMetric);
    }

    public void recordMinervaMetricWithDimensionToCW(String name, Long value, String dimensionName, String dimensionValue){
        MetricEvent minervaMetric = getMinervaEventCreator().createCWEvent(name, value, dimensionName, dimensionValue);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + minervaMetric.toString());
        record(minervaMetric);
    }

    public void recordMinervaMetricToCW(String name,
                                        Long value,
                                        final List<DimensionPayload> dimensionPayloads){
        MetricEvent minervaMetric = getMinervaEventCreator().createCWEvent(name, value, dimensionPayloads);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + minervaMetric.toString());
        record(minervaMetric);
    }

    public void recordMinervaMetricToCW(String name, Boolean value){
        MetricEvent minervaMetric = getMinervaEventCreator().createCWEvent(name, value);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + minervaMetric.toString());
        record(minervaMetric);
    }

    public void recordCustomMinervaMetricToCW(String name, Long value){
        MetricEvent minervaMetric = getMinervaEventCreator().createCustomCWEvent(name, value);
        Log.d(TAG, RECORD_MINERVAMETRIC_CW + minervaMetric.toString());
        record(minervaMetric);
    }

    /**
     * Catching Throwable means any failure in the client call, including an Error or a null client
     * before init, is logged instead of passed up; toString of the event runs again for the
     * message.
     */
    public void record(MetricEvent metricsEvent){
        try {
            getAmazonMinervaClient().record(metricsEvent);
        } catch (Throwable t) {
            Log.e(TAG, String.format("Error while recording minerva metrics for event %s. Error is: %s", metricsEvent.toString(), t.getMessage()), t);
        }
    }

    /**
     * Logged at info rather than error level; as in record, a null client before init ends up in
     * this catch.
     */
    public void shutdownMinervaClient() {
        try {
            Log.d(TAG, "Shutting down MinervaClient");
            getAmazonMinervaClient().shutdown();
        } catch (Throwable t) {
            Log.i(TAG, String.format("Error while shutting down minerva client %s", t.getMessage()), t);
        }
    }

    /**
     * Reads the field directly instead of through the getter, so before init this throws
     * NullPointerException.
     */
    public MetricEvent getNewEmptyMetricEvent(){
        return mMinervaEventCreator.createEmptyMetricEvent();
    }

    public MetricEvent addCommonMetrics(MetricEvent metricEvent){
        return mMinervaEventCreator.addCommonMetrics(metricEvent);
    }

}
