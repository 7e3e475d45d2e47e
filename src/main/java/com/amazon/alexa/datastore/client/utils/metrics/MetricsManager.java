/*
 * Routes metric calls to a MinervaMetricsManager and a TimerMetrics, both built in init(), and
 * keeps a process-wide map of in-progress MetricEvents keyed by random UUID strings called bucket
 * IDs. A caller creates an event with createEmptyMetricEvent, adds string, long, latency or
 * success values under its bucket ID, and then calls publishEvent, which takes the event out of
 * the map, attaches the common metrics and records it. init() must run before any logging, timer
 * or event method, because the Minerva manager and the timer stay null until then. The
 * record...WithID and recordCountMetrics helpers shut the Minerva client down after they record.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amazon.minerva.client.common.api.MetricEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;

public class MetricsManager {
    private static final String TAG = MetricsManager.class.getSimpleName();

    /**
     * Static, so every MetricsManager instance shares the same in-progress events, and a
     * ConcurrentHashMap so that threads can add and remove them at the same time. Only
     * publishEvent removes entries.
     */
    private static final Map<String, MetricEvent> UUID_TO_EVENT_MAP = new ConcurrentHashMap<>();

    private final Context mContext;
    private MinervaMetricsManager mMinervaMetricsManager;
    private TimerMetrics mTimerMetrics;
    private final ObjectMapper mObjectMapper;

    public MetricsManager(final Context context) {
        Validate.notNull(context, "Context cannot be null");
        mContext = context;
        mObjectMapper = new ObjectMapper();
    }

    /**
     * The Minerva manager must be initialized before the TimerMetrics is built, because the timer
     * keeps a reference to that manager and rejects null.
     */
    public void init() {
        mMinervaMetricsManager = new MinervaMetricsManager(mContext);
        mMinervaMetricsManager.init();
        mTimerMetrics = new TimerMetrics(mMinervaMetricsManager);
    }

    private ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    /**
     * The dimensions string is parsed as a JSON array of DimensionPayload objects. If the JSON is
     * malformed, the error is logged and no metric is recorded.
     */
    private void recordMetricWithDimensions(final String name, final Long value, final String dimensions) {
        try {
            List<DimensionPayload> dimensionPayloadList = getObjectMapper().readValue(dimensions, new TypeReference<List<DimensionPayload>>(){});
            getMinervaMetricsManager().recordMinervaMetricToCW(name, value, dimensionPayloadList);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error while reading json: ", e);
        }
    }

    public TimerMetrics getTimerMetrics() {
        return mTimerMetrics;
    }

    public MinervaMetricsManager getMinervaMetricsManager() { return mMinervaMetricsManager; }

    public void logMinervaMetric(String name, Long val) {
        getMinervaMetricsManager().recordMinervaMetricToCW(name, val);
    }

    /**
     * The dimensions string must not be null. An empty string records the metric without
     * dimensions, and any other value is parsed as JSON.
     */
    public void logMinervaMetric(String name, Long val, String dimensions) {
        if(dimensions.isEmpty()) {
            logMinervaMetric(name, val);
        } else {
            recordMetricWithDimensions(name, val, dimensions);
        }
    }

    public void logMinervaMetricWithDimension(String name, Long val, String dimensionName,
                                              String dimensionValue) {
        getMinervaMetricsManager().recordMinervaMetricWithDimensionToCW(name, val, dimensionName, dimensionValue);
    }

    public void logMinervaCustomMetric(String name, Long val) {
        getMinervaMetricsManager().recordCustomMinervaMetricToCW(name, val);
    }


    public void logMinervaMetric(String name, Boolean val) {
        getMinervaMetricsManager().recordMinervaMetricToCW(name, val);
    }

    public void startMetricsTimer(final String metricName, final String id) {
        getTimerMetrics().startTimer(metricName, id);
    }

    public void stopAndLogMetricsTimer(final String id) {
        getTimerMetrics().stopTimer(id);
    }

    public void cancelMetricsTimer(final String id) {
        getTimerMetrics().cancelTimer(id);
    }

    public void shutdownMinervaClient() {
        getMinervaMetricsManager().shutdownMinervaClient();
    }

    /**
     * The timer stops first and records its latency under the metric name given to
     * startMetricsTimer. A count of 1 or 0 is then recorded under metricName, and
     * recordCountMetrics shuts the client down.
     */
    public void recordMetricsWithID(final String latencyId, final String metricName,
                                        final boolean isCompleted) {
        if(latencyId == null || metricName == null) {
            Log.w(TAG, "latencyId or metricName is null hence not recording metric");
            return;
        }
        stopAndLogMetricsTimer(latencyId);
        recordCountMetrics(metricName, isCompleted);
    }

    /**
     * A null dimensions list is replaced by an empty one so that the event creator's loop over it
     * still runs. The completion flag is recorded as 1 or 0 together with the dimensions, and then
     * the client is shut down.
     */
    public void recordMetricsWithIDAndDimensions(final String latencyId, final String metricName,
                                        final boolean isCompleted, List<DimensionPayload> dimensions) {
        if(latencyId == null || metricName == null) {
            Log.w(TAG, "Latency id / metric name, hence not recording the metric.");
            return;
        }
        if(dimensions == null) {
            dimensions = Collections.emptyList();
        }
        stopAndLogMetricsTimer(latencyId);
        getMinervaMetricsManager().recordMinervaMetricToCW(metricName, isCompleted ? 1L : 0L, dimensions);
        shutdownMinervaClient();
    }

    /**
     * The outcome is stored as a long: true becomes 1 and false becomes 0. The client is shut down
     * after every count this method records.
     */
    public void recordCountMetrics(final String metricName, final boolean isCompleted) {
        if(metricName == null) {
            Log.w(TAG, "metricName is null hence not recording metric");
            return;
        }
        logMinervaMetric(metricName, isCompleted ? 1L : 0L);
        shutdownMinervaClient();
    }

    public void recordLatencyMetricsWithID(final String latencyId) {
        if(latencyId == null) {
            Log.w(TAG, "metricID is null hence not recording metric");
            return;
        }
        stopAndLogMetricsTimer(latencyId);
        shutdownMinervaClient();
    }

    /**
     * Creates an event at the full sampling rate with no common metrics, stores it under a new
     * random UUID, and returns that UUID as the bucket ID.
     */
    private String createEmptyMetricEvent() {
        MetricEvent metricEvent = getMinervaMetricsManager().getNewEmptyMetricEvent();
        String bucketID = UUID.randomUUID().toString();
        UUID_TO_EVENT_MAP.put(bucketID, metricEvent);
        return bucketID;
    }

    /**
     * Tags the new event with DS_Ingress straight away, so every event created through this
     * overload carries its ingress.
     */
    public String createEmptyMetricEvent(final String ingress) {
        String bucketID = createEmptyMetricEvent();
        addString(bucketID, "DS_Ingress", ingress);
        return bucketID;
    }

    public String createEmptyMetricEvent(final String ingress, final String dataStoreRegionName) {
        String bucketID = createEmptyMetricEvent(ingress);
        addString(bucketID, "DS_Region_Name", dataStoreRegionName);
        return bucketID;
    }

    /**
     * An unknown or already-published bucket ID only logs a warning. Any Throwable from the
     * MetricEvent is caught and logged, so adding a value never throws to the caller.
     */
    public void addString(final String bucketID, final String metricName, final String metricVal) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(bucketID);
        if(metricEvent != null) {
            try {
                metricEvent.addString(metricName, metricVal);
            } catch (Throwable e) {
                Log.e(TAG, String.format("Error while adding string metric for event %s and metric name %s. Error is: %s",
                    metricEvent.toString(), metricName, e.getMessage()), e);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", bucketID));
        }
    }

    public void addLong(final String bucketID, final String metricName, final Long metricVal) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(bucketID);
        if(metricEvent != null) {
            try {
                metricEvent.addLong(metricName, metricVal);
            } catch (Throwable e) {
                Log.e(TAG, String.format("Error while adding long metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, e.getMessage()), e);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", bucketID));
        }
    }

    /**
     * The event is removed before it is recorded, so each bucket ID publishes at most once, and a
     * second call with the same ID only logs a warning. Common metrics are attached here, at
     * publish time, and not at creation.
     */
    public void publishEvent(final String bucketID) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.remove(bucketID);
        if(metricEvent != null) {
            getMinervaMetricsManager().addCommonMetrics(metricEvent);
            Log.d(TAG, String.format("Publishing metric event %s", metricEvent.toString()));
            getMinervaMetricsManager().record(metricEvent);
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", bucketID));
        }
    }

    /**
     * The latency is the current time minus startTime in milliseconds, so startTime must come from
     * System.currentTimeMillis. For example, a start of 1000 and a current time of 1250 store 250.
     */
    public void addLatency(final String bucketID, final String metricName, final long startTime) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(bucketID);
        if(metricEvent != null) {
            try {
                metricEvent.addLong(metricName, System.currentTimeMillis() - startTime);
            } catch (Throwable e) {
                Log.e(TAG, String.format("Error while adding latency metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, e.getMessage()), e);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", bucketID));
        }
    }

    /**
     * The flag is stored as a long, 1 for true and 0 for false.
     */
    public void addSuccess(final String bucketID, final String metricName, final boolean success) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(bucketID);
        if(metricEvent != null) {
            long metricValue = success ? 1L : 0L;
            try {
                metricEvent.addLong(metricName, metricValue);
            } catch (Throwable e) {
                Log.e(TAG, String.format("Error while adding success metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, e.getMessage()), e);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", bucketID));
        }
    }

    /**
     * Each dimension is added according to its runtime type: a String through addString, a Long
     * through addLong, and a Boolean through addSuccess as 1 or 0. Any other type is logged and
     * skipped, so an Integer 5 is dropped because it is not a Long. The event is published only
     * when publishEvent is true, after all the dimensions are added.
     */
    public void recordDimensions(final String bucketID, List<Pair<String, Object>> dimensions,
                                 final boolean publishEvent) {
        for(Pair<String, Object> dimension : dimensions) {
            String dimensionName = dimension.first;
            Object dimensionValue = dimension.second;
            if(dimensionValue instanceof String) {
                addString(bucketID, dimensionName, (String) dimensionValue);
            } else if(dimensionValue instanceof Long) {
                addLong(bucketID, dimensionName, (Long) dimensionValue);
            } else if(dimensionValue instanceof Boolean) {
                addSuccess(bucketID, dimensionName, (Boolean) dimensionValue);
            } else {
                Log.w(TAG, String.format("Unexpected type of metric dimension received %s : %s", dimensionName, dimensionValue));
            }
        }
        if(publishEvent) {
            publishEvent(bucketID);
        }
    }
}
