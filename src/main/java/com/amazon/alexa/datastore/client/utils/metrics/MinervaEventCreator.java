/*
 * Builds Minerva MetricEvents under a fixed metric group ID and schema ID, with a sampling rate
 * looked up by metric name. The common dimensions are the package name as client name, the app
 * version name, and each predefined entry in MetricsConstants.PREDEFINEDS. The createCWEvent
 * overloads build on one another: the name-and-long variant creates the event and adds the common
 * metrics, and the dimension variants then add their values to that result. The client name and
 * version are read from the Context on first use and cached on the instance.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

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
 * Creates Minerva metric events and adds the common dimensions
 * (client name, app version and predefined metrics) to them.
 */
public class MinervaEventCreator {
    private static final String TAG = MinervaEventCreator.class.getSimpleName();
    /**
     * The default rate for names that have no entry in the mapping.
     */
    private static final int HUNDRED_PERCENT_SAMPLING_RATE = 100;
    private static final int REDUCED_SAMPLING_RATE = 5;
    /**
     * Filled once in the static block and only read afterward. DS_Total_Connections is its only
     * entry.
     */
    private static final Map<String, Integer> METRICS_SAMPLING_RATE_MAPPING = new HashMap<>();

    static {
        METRICS_SAMPLING_RATE_MAPPING
                .put("DS_Total_Connections", REDUCED_SAMPLING_RATE);
    }

    private final static String DATASTORE_CLIENT_NAME = "DS_Client_Name";
    private final static String METRIC_GROUP_ID = "x91b493h";
    private final static String SCHEMA_ID = "kxhx/2/04330400";
    private String mClientName;
    private String mAppVersionName;
    private Context mContext;

    public MinervaEventCreator(final Context context) {
        Validate.notNull(context, "Context cannot be null");
        mContext = context;
    }

    /**
     * The single place where sampled events are built. Only createEmptyMetricEvent constructs a
     * MetricEvent directly, always at the full rate.
     */
    protected MetricEvent getMetricsEvent(final int samplingRate) {
        return new MetricEvent(METRIC_GROUP_ID, SCHEMA_ID, samplingRate);
    }

    /**
     * Mutates the given event and returns the same instance. It is used both by the createCWEvent
     * overloads and, through MinervaMetricsManager, by MetricsManager.publishEvent.
     */
    public MetricEvent addCommonMetrics(MetricEvent metricEvent) {
        metricEvent.addString(DATASTORE_CLIENT_NAME, getClientName());
        metricEvent.addString("DS_App_Version", getApplicationVersionName());
        for (Predefined predefined : MetricsConstants.PREDEFINEDS) {
            metricEvent.addPredefined(predefined);
        }
        return metricEvent;
    }

    public MetricEvent createCWEvent(String name, Long val) {
        MetricEvent metricEvent = getMetricsEvent(getSamplingRate(name));
        metricEvent.addLong(name, val);
        return addCommonMetrics(metricEvent);
    }

    public MetricEvent createCWEvent(final String name, final Long val,
                                     final String dimensionName,
                                     final String dimensionVal) {
        // The extra dimension is added after the common metrics, on the same event.
        MetricEvent metricEvent = createCWEvent(name, val);
        metricEvent.addString(dimensionName, dimensionVal);
        return metricEvent;
    }

    /**
     * Only Long and String values are copied onto the event. Any other type, or null, is logged
     * and dropped.
     */
    public MetricEvent createCWEvent(final String name, final Long val, List<DimensionPayload> dimensions) {
        MetricEvent metricEvent = createCWEvent(name, val);
        // dimensions must not be null, since it is iterated directly.
        for(DimensionPayload dimensionPayload : dimensions) {
            if(dimensionPayload.getValue() instanceof Long) {
                // Converting the Long through toString and parseLong yields the same long value.
                metricEvent.addLong(dimensionPayload.getName(), Long.parseLong(dimensionPayload.getValue().toString()));
            } else if(dimensionPayload.getValue() instanceof String) {
                metricEvent.addString(dimensionPayload.getName(), dimensionPayload.getValue().toString());
            } else {
                Log.e(TAG, String.format("Unsupported Object type received for dimension with name : %s, value type : %s for metric name : %s",
                    dimensionPayload.getName(),
                    dimensionPayload.getValue() == null ? null : dimensionPayload.getValue().getClass().getSimpleName(), name));
            }
        }
        return metricEvent;
    }

    public MetricEvent createCWEvent(String name, Boolean val) {
        MetricEvent metricEvent = getMetricsEvent(getSamplingRate(name));
        metricEvent.addBoolean(name, val);
        return addCommonMetrics(metricEvent);
    }

    /**
     * The metric name goes in as a string value under a fixed key and the number under another
     * fixed key. The sampling rate is still chosen by the name.
     */
    public MetricEvent createCustomCWEvent(String name, Long val) {
        MetricEvent metricEvent = getMetricsEvent(getSamplingRate(name));
        metricEvent.addString("Saras_MetricName", name);
        metricEvent.addLong("Saras_MetricVal", val);
        return addCommonMetrics(metricEvent);
    }

    /**
     * For example, DS_Total_Connections maps to 5, and any other name falls back to 100.
     */
    private int getSamplingRate(final String metricName) {
        int samplingRate = HUNDRED_PERCENT_SAMPLING_RATE;
        if(METRICS_SAMPLING_RATE_MAPPING.containsKey(metricName)) {
            samplingRate = METRICS_SAMPLING_RATE_MAPPING.get(metricName);
        }
        return samplingRate;
    }

    /**
     * Ignores the sampling mapping and adds no common metrics, which MetricsManager adds when the
     * event is published.
     */
    public MetricEvent createEmptyMetricEvent() {
        return new MetricEvent(METRIC_GROUP_ID, SCHEMA_ID,
                HUNDRED_PERCENT_SAMPLING_RATE);
    }

    private String getClientName() {
        if(mClientName == null) {
            mClientName = mContext.getPackageName();
        }
        return mClientName;
    }

    /**
     * If the package lookup fails, the field stays null, so the lookup is retried on the next call
     * and null is returned this time.
     */
    private String getApplicationVersionName() {
        if(mAppVersionName == null) {
            PackageManager manager = mContext.getPackageManager();
            String applicationName = mContext.getPackageName();
            try {
                mAppVersionName = manager.getPackageInfo(applicationName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Application version name not found error", e);
            }
        }
        return mAppVersionName;
    }
}
