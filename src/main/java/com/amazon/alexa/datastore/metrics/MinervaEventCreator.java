/*
 * Builds Minerva MetricEvent objects under a fixed group and schema id, picking a sampling rate
 * for each metric name and attaching a shared set of common fields. Each createCWEvent overload
 * starts from getMetricsEvent with the rate from getSamplingRate, adds the metric value, then runs
 * addCommonMetrics. That step appends the package name, the app version and each entry of
 * MetricsConstants.PREDEFINEDS. The dimension overloads build on the plain Long overload, so their
 * fields are added after the common ones. The package name and version name are read from the
 * Context on first use and cached in instance fields.
 */
package com.amazon.alexa.datastore.metrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.Predefined;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * This class will take care of creating Minerva Event for Minerva Metrics
 */
public class MinervaEventCreator {
    private static final String TAG = MinervaEventCreator.class.getSimpleName();
    private static final String SCHEMA_ID = "kxhx/2/04330400";
    private static final String METRIC_GROUP_ID = "x91b493h";
    private static final String DATASTORE_CLIENT_NAME = "DS_Client_Name";
    /**
     * Used for every metric name absent from METRICS_SAMPLING_RATE_MAPPING, and always by
     * createEmptyMetricEvent.
     */
    private static final int HUNDRED_PERCENT_SAMPLING_RATE = 100;
    /**
     * Unused; metrics not in the override map are sampled at
     * HUNDRED_PERCENT_SAMPLING_RATE.
     */
    private static final int DEFAULT_SAMPLING_RATE = 40;
    private static final int REDUCED_SAMPLING_RATE = 5;
    // Override the metrics sampling rate by adding this mapping with key as metricName and value as sampling rate
    // Current it is overridden for DS_Total_Connections with 5 percent
    private static final Map<String, Integer> METRICS_SAMPLING_RATE_MAPPING = new HashMap<>();


    /**
     * Filled from Context.getPackageName on the first getClientName call and reused after that.
     */
    private String mClientName;
    /**
     * Stays null if the package lookup failed, so the lookup runs again on the next call.
     */
    private String mAppVersionName;
    private Context mContext;

    static {
        // Runs once when the class loads, so the override is in place before any instance picks a
        // rate.
        METRICS_SAMPLING_RATE_MAPPING.put("DS_Total_Connections", REDUCED_SAMPLING_RATE);
    }

    public MinervaEventCreator(Context context) {
        // Throws IllegalArgumentException on null here, because the lazy name and version lookups
        // later dereference mContext.
        Validate.notNull(context, "Context cannot be null");
        this.mContext = context;
    }

    /**
     * Protected and not final, so a subclass can override it and change the event that every
     * createCWEvent and createCustomCWEvent overload starts from.
     */
    protected MetricEvent getMetricsEvent(int samplingRate) {
        return new MetricEvent(METRIC_GROUP_ID, SCHEMA_ID, samplingRate);
    }

    /**
     * Changes and returns the same event it was given; the version string added can be null when
     * the package lookup failed.
     */
    public MetricEvent addCommonMetrics(MetricEvent metricsEvent) {
        metricsEvent.addString(DATASTORE_CLIENT_NAME, getClientName());
        metricsEvent.addString("DS_App_Version", getApplicationVersionName());

        for (final Predefined predefined : MetricsConstants.PREDEFINEDS) {
            metricsEvent.addPredefined(predefined);
        }

        return metricsEvent;
    }

    public MetricEvent createCWEvent(final String metricName, final Long metricValue) {
        MetricEvent metricsEvent = getMetricsEvent(getSamplingRate(metricName));
        metricsEvent.addLong(metricName, metricValue);
        return addCommonMetrics(metricsEvent);
    }

    public MetricEvent createCWEvent(final String metricName, final Long metricValue, final String dimensionName, final String dimensionValue) {
        MetricEvent metricsEvent = createCWEvent(metricName, metricValue);
        // The value comes from the two-argument overload, so this dimension is written after the
        // common fields.
        metricsEvent.addString(dimensionName, dimensionValue);
        return metricsEvent;

    }

    public MetricEvent createCWEvent(final String metricName,
                                     final Long metricValue,
                                     final List<DimensionPayload> dimensionPayloads) {
        MetricEvent metricsEvent = createCWEvent(metricName, metricValue);

        // A null list throws NullPointerException here; an empty list leaves the event with only
        // the metric and the common fields.
        for(DimensionPayload dimensionPayload:dimensionPayloads){
            // Only Long and String values are written. For example, an Integer 7 fails both checks
            // and is logged and skipped, while a Long 7 goes through toString and parseLong back
            // to 7L.
            if (dimensionPayload.getValue() instanceof Long) {
                metricsEvent.addLong(dimensionPayload.getName(), Long.parseLong(dimensionPayload.getValue().toString()));
            } else if (dimensionPayload.getValue() instanceof String) {
                metricsEvent.addString(dimensionPayload.getName(), dimensionPayload.getValue().toString());
            } else {
                Log.e(TAG, String.format("Unsupported Object type received for dimension with name : %s, value type : %s for metric name : %s",
                        dimensionPayload.getName(), dimensionPayload.getValue().getClass().getSimpleName(), metricName));
            }
        }
        return metricsEvent;
    }

    public MetricEvent createCWEvent(final String metricName, final Boolean metricValue) {
        MetricEvent metricsEvent = getMetricsEvent(getSamplingRate(metricName));
        metricsEvent.addBoolean(metricName, metricValue);
        return addCommonMetrics(metricsEvent);
    }

    /**
     * Stores the name and the value as two fields under fixed keys instead of using metricName as
     * the key, while the sampling rate is still looked up by the real metricName.
     */
    public MetricEvent createCustomCWEvent(final String metricName, final Long metricValue) {
        MetricEvent metricsEvent = getMetricsEvent(getSamplingRate(metricName));
        metricsEvent.addString("Saras_MetricName", metricName);
        metricsEvent.addLong("Saras_MetricVal", metricValue);
        return addCommonMetrics(metricsEvent);
    }


    /**
     * For example, DS_Total_Connections returns 5 from the map, and any other name returns 100,
     * including null, since HashMap accepts a null key.
     */
    private int getSamplingRate(String metricName) {
        if(METRICS_SAMPLING_RATE_MAPPING.containsKey(metricName)) {
            return METRICS_SAMPLING_RATE_MAPPING.get(metricName);
        }
        return HUNDRED_PERCENT_SAMPLING_RATE;
    }

    /**
     * Always samples at 100 and carries no value or common fields; the caller adds them, for
     * example through addCommonMetrics.
     */
    public MetricEvent createEmptyMetricEvent() {
        return new MetricEvent(METRIC_GROUP_ID, SCHEMA_ID, HUNDRED_PERCENT_SAMPLING_RATE);
    }

    private String getClientName() {
        if (mClientName == null) {
            mClientName = mContext.getPackageName();
        }
        return mClientName;
    }

    private String getApplicationVersionName() {
        if (mAppVersionName == null) {
            final PackageManager pkgManager = mContext.getPackageManager();
            final String clientPkgName = mContext.getPackageName();

            try {
                // Flag 0 asks for no extra package info, since only versionName is read.
                mAppVersionName = pkgManager.getPackageInfo(clientPkgName, 0).versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                // The error is not rethrown, so the method returns null here and tries again on
                // the next call.
                Log.e(TAG, "Application version name not found error", e);
            }
        }
        return mAppVersionName;
    }
}
