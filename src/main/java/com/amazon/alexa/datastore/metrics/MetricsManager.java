package com.amazon.alexa.datastore.metrics;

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

/**
 * This class is responsible for managing metrics collection and publication. It is a facade
 * for providing access to all the metrics functionality
 */
public class MetricsManager {

    private static final String TAG = MetricsManager.class.getSimpleName();

    // Initialized as concurrent hash map as multiple threads can access map
    private static final Map<String, MetricEvent> UUID_TO_EVENT_MAP = new ConcurrentHashMap<>();

    private MinervaMetricsManager mMinervaMetricsManager;

    private TimerMetrics mTimerMetrics;

    private final ObjectMapper mObjectMapper;

    private final Context mContext;

    /**
     * Constructor of this class.
     *
     * @param context The context to use.
     */
    public MetricsManager(Context context) {
        Validate.notNull(context, "Context cannot be null");

        mContext = context;
        mObjectMapper = new ObjectMapper();
    }

    /**
     * This method creates the MinervaMetricsManager instance.
     */
    public void init() {
        // Every method that records through the Minerva manager or the timer fails with a
        // NullPointerException until init() has been called.
        mMinervaMetricsManager = new MinervaMetricsManager(mContext);
        mMinervaMetricsManager.init();

        // The timer shares the same Minerva manager, so timer latencies are published through it.
        mTimerMetrics = new TimerMetrics(mMinervaMetricsManager);
    }

    /**
     * @return Returns an instance of object mapper.
     */
    private ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    /**
     * Records a count metrics in minerva.
     * The dimensions are provided as a json, which will then be converted into Minerva dimensions
     * and associated with the metric before being published.
     */
    private void recordMetricWithDimensions(String metricName,
                                            Long value,
                                            String jsonString) {
        try {
            // A malformed string is only logged and the metric is dropped. Other Jackson failures
            // are not subclasses of JsonProcessingException and are not caught here.
            final List<DimensionPayload> dimensions = getObjectMapper().readValue(jsonString,
                    new TypeReference<List<DimensionPayload>>(){});
            getMinervaMetricsManager().recordMinervaMetricToCW(metricName, value, dimensions);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error while reading json: ", e);
        }
    }

    /**
     * Returns the instance of the TimerMetrics associated with the class.
     *
     * @return Returns an instance of the TimerMetrics.
     */
    public TimerMetrics getTimerMetrics() {
        return mTimerMetrics;
    }

    public MinervaMetricsManager getMinervaMetricsManager() {
        return mMinervaMetricsManager;
    }

    /**
     * Logs a minerva metric to Cloudwatch.
     *
     * @param metricName     Name of the metric to log.
     * @param value          Value of the count metric.
     */
    public void logMinervaMetric(String metricName,
                                 Long value) {
        getMinervaMetricsManager().recordMinervaMetricToCW(metricName, value);
    }

    /**
     * Logs a minerva count metric to Cloudwatch.
     *
     * @param metricName     Name of the metric to log.
     * @param value          Value of the count metric.
     * @param jsonDimensions The json array specifying the dimensions associated with this metric.
     */
    public void logMinervaMetric(String metricName,
                                 Long value,
                                 String jsonDimensions) {
        // A null jsonDimensions throws a NullPointerException here. An empty string falls back to
        // the plain metric, while "[]" still goes through the JSON parsing path.
        if (jsonDimensions.isEmpty()) {
            logMinervaMetric(metricName, value);
        } else {
            recordMetricWithDimensions(metricName, value, jsonDimensions);
        }
    }

    public void logMinervaMetricWithDimension(String metricName,
                                              Long value,
                                              String dimensionName,
                                              String dimensionValue) {
        getMinervaMetricsManager().recordMinervaMetricWithDimensionToCW(metricName,
                value,
                dimensionName,
                dimensionValue);
    }

    /**
     * Logs a custom minerva count metric to Cloudwatch.
     *
     * @param metricName     Name of the metric to log.
     * @param value          Value of the count metric.
     */
    public void logMinervaCustomMetric(String metricName,
                                 Long value) {
        getMinervaMetricsManager().recordCustomMinervaMetricToCW(metricName,
                value);
    }

    public void logMinervaMetric(String metricName, Boolean value) {
        getMinervaMetricsManager().recordMinervaMetricToCW(metricName, value);
    }

    /**
     * Start the timer.
     *
     * @param metricName This is the name of the metric to be recorded.
     * @param latencyId This is an unique identifier to be used when this call is being made from
     *                  multiple threads.
     */
    public void startMetricsTimer(final String metricName, final String latencyId) {
        getTimerMetrics().startTimer(metricName, latencyId);
    }

    /**
     * Stops a timer and logs its latency.
     *
     * @param latencyId Unique identifier used to identify the timer. Note that if the same was
     *                  not used while starting the timer, then timer will not be found.
     */
    public void stopAndLogMetricsTimer(final String latencyId) {
        getTimerMetrics().stopTimer(latencyId);
    }

    /**
     * Cancels a timer.
     *
     * @param latencyId Unique identifier used to identify the timer. Note that if the same was
     *                  not used while starting the timer, then timer will not be found.
     */
    public void cancelMetricsTimer(final String latencyId) {
        getTimerMetrics().cancelTimer(latencyId);
    }

    /**
     * Shutdown the client.
     */
    public void shutdownMinervaClient() {
        getMinervaMetricsManager().shutdownMinervaClient();
    }

    /**
     * Records latency and count metrics in one call.
     *
     * @param metricId A unique id to refer to this metric.
     * @param metricName The name of the metric to publish.
     * @param wasSuccessful Indicates whether the the API call or the operation this metric is
     *                      associated with was successful or not.
     */
    public void recordMetricsWithID(final String metricId,
                                    final String metricName,
                                    final boolean wasSuccessful) {
        // The timer is stopped before the count is recorded. recordCountMetrics then shuts down
        // the Minerva client after every call.
        if (metricId == null || metricName == null) {
            Log.w(TAG, "latencyId or metricName is null hence not recording metric");
        } else {
            stopAndLogMetricsTimer(metricId);
            recordCountMetrics(metricName, wasSuccessful);
        }
    }

    /**
     * Records latency and count metrics with dimensions in one call.
     *
     * @param metricId A unique id to refer to this metric.
     * @param metricName The name of the metric to publish.
     * @param wasSuccessful Indicates whether the the API call or the operation this metric is
     *                      associated with was successful or not.
     * @param metricDimensions the dimensions to be added to the metric.
     */
    public void recordMetricsWithIDAndDimensions(final String metricId,
                                                 final String metricName,
                                                 final boolean wasSuccessful,
                                                 List<DimensionPayload> metricDimensions) {
        if (metricId == null || metricName == null) {
            Log.w(TAG, "Latency id / metric name, hence not recording the metric.");
        } else {
            if (metricDimensions == null) {
                metricDimensions = Collections.emptyList();
            }

            // The timer must be stopped before the client shutdown below, because the latency is
            // recorded through the same client.
            stopAndLogMetricsTimer(metricId);
            getMinervaMetricsManager().recordMinervaMetricToCW(metricName,
                    wasSuccessful ? 1L : 0L,
                    metricDimensions);

            // Every successful record here ends in a shutdown, so any later recording depends on
            // the Minerva manager handling use after shutdown.
            shutdownMinervaClient();
        }
    }

    /**
     * Records count metrics.
     *
     * @param metricName The name of the metric to publish.
     * @param wasSuccessful Indicates whether the the API call or the operation this metric is
     *                      associated with was successful or not.
     */
    public void recordCountMetrics(final String metricName,
                                   final boolean wasSuccessful) {

        if (metricName == null) {
            Log.w(TAG, "metricName is null hence not recording metric");
        } else {
            logMinervaMetric(metricName, wasSuccessful ? 1L : 0L);
            shutdownMinervaClient();
        }
    }

    /**
     * Records Latency metric.
     *
     * @param metricId A unique id to refer to this metric.
     */
    public void recordLatencyMetricsWithID(final String metricId) {
        if (metricId == null) {
            Log.w(TAG, "metricID is null hence not recording metric");
        } else {
            stopAndLogMetricsTimer(metricId);
            shutdownMinervaClient();
        }
    }

    /**
     * Creates a new empty metric event
     * @return uuid identifier for metric event
     */
    private String createEmptyMetricEvent() {
        MetricEvent metricEvent = getMinervaMetricsManager().getNewEmptyMetricEvent();
        // A random UUID is the map key. An event stays in the map until publishEvent removes it,
        // so an event that is never published stays in memory.
        String metricUuid = UUID.randomUUID().toString();
        UUID_TO_EVENT_MAP.put(metricUuid, metricEvent);
        return metricUuid;
    }

    /**
     * Creates a new empty metric event with ingress provided
     * @return uuid identifier for metric event
     */
    public String createEmptyMetricEvent(String ingress) {
        String eventId = createEmptyMetricEvent();
        // The ingress is stored as a string field on the event, so every event made this way
        // carries it when published.
        addString(eventId, MetricsConstants.DS_INGRESS, ingress);
        return eventId;
    }

    /**
     * Creates a new empty metric event with ingress and region provided
     * @return uuid identifier for metric event
     */
    public String createEmptyMetricEvent(String ingress, String region) {
        // The region is added after the ingress, so an event from this overload has both fields.
        String eventId = createEmptyMetricEvent(ingress);
        addString(eventId, MetricsConstants.REGION_DIMENSION_NAME, region);
        return eventId;
    }

    /**
     * Add String metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the string metric to publish.
     * @param value value of the string metric
     */
    public void addString(String eventId, String metricName, String value) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(eventId);
        if (metricEvent != null) {
            // Failures while adding a value are caught and logged so the caller never sees a
            // metric error. The event is kept and can still be published.
            try {
                metricEvent.addString(metricName, value);
            } catch (Throwable throwable) {
                Log.e(TAG, String.format("Error while adding string metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, throwable.getMessage()), throwable);
            }
        } else {
            // An unknown, already published, or null id is only logged; nothing is recorded.
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", eventId));
        }
    }

    /**
     * Add Long metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the long metric to publish.
     * @param value value of the long metric
     */
    public void addLong(String eventId, String metricName, Long value) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(eventId);
        if (metricEvent != null) {
            try {
                metricEvent.addLong(metricName, value);
            } catch (Throwable throwable) {
                Log.e(TAG, String.format("Error while adding long metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, throwable.getMessage()), throwable);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", eventId));
        }
    }

    /**
     * Publish event with already added values
     * @param eventId uuid identifier for metric event
     */
    public void publishEvent(String eventId) {
        // remove(), rather than get(), makes publishing one-shot: a second publish with the same
        // id finds nothing and only logs a warning.
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.remove(eventId);
        if (metricEvent != null) {
            // Common fields are added just before recording, so they are present on every
            // published event.
            getMinervaMetricsManager().addCommonMetrics(metricEvent);
            Log.d(TAG, String.format("Publishing metric event %s", metricEvent.toString()));
            getMinervaMetricsManager().record(metricEvent);
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", eventId));
        }
    }

    /**
     * Add latency metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the latency metric to publish.
     * @param startTime start time of latency metric
     */
    public void addLatency(String eventId, String metricName, long startTime) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(eventId);
        if (metricEvent != null) {
            try {
                // startTime must be in epoch milliseconds from System.currentTimeMillis; for
                // example, a start of 1000 with a current time of 1250 records 250. A wall-clock
                // change can make this value negative.
                long latency = System.currentTimeMillis() - startTime;
                metricEvent.addLong(metricName, latency);
            } catch (Throwable throwable) {
                Log.e(TAG, String.format("Error while adding latency metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, throwable.getMessage()), throwable);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", eventId));
        }
    }

    /**
     * Add success metric value to previously created event
     * @param eventId uuid identifier for metric event
     * @param metricName name of the success metric to publish.
     * @param success value for metric
     */
    public void addSuccess(String eventId, String metricName, boolean success) {
        MetricEvent metricEvent = UUID_TO_EVENT_MAP.get(eventId);
        if (metricEvent != null) {
            // The boolean is stored as a long: true becomes 1 and false becomes 0.
            long successNum = success ? 1L : 0L;
            try {
                metricEvent.addLong(metricName, successNum);
            } catch (Throwable throwable) {
                Log.e(TAG, String.format("Error while adding success metric for event %s and metric name %s. Error is: %s",
                        metricEvent.toString(), metricName, throwable.getMessage()), throwable);
            }
        } else {
            Log.w(TAG, String.format("Metric event with uuid %s doesn't exist", eventId));
        }
    }

    /**
     * Records the dimensions with an eventId and publishes if needed.
     *
     * @param eventId uuid identifier for metric event
     * @param metricDimensions List of pairs to add to the event.
     *                         The first element of the pair is the name used for the value.
     *                         The second element of the pair is the value; String, Long and Boolean are supported.
     * @param shouldPublishEvent boolean to indicate if metric should be published post addition of dimensions
     */
    public void recordDimensions(String eventId, List<Pair<String, Object>> metricDimensions, boolean shouldPublishEvent) {
        // A null list throws a NullPointerException. An empty list adds nothing, but the event is
        // still published if requested.
        for (Pair<String, Object> pair : metricDimensions) {
            String dimensionName = pair.first;
            Object dimensionValue = pair.second;
            if (dimensionValue instanceof String) {
                addString(eventId, dimensionName, (String) dimensionValue);
            } else if (dimensionValue instanceof Long) {
                addLong(eventId, dimensionName, (Long) dimensionValue);
            } else if (dimensionValue instanceof Boolean) {
                addSuccess(eventId, dimensionName, (Boolean) dimensionValue);
            } else {
                Log.w(TAG, String.format("Unexpected type of metric dimension received %s : %s", dimensionName, dimensionValue));
            }
        }

        // Publishing happens even when some pairs were skipped, so the event goes out with only
        // the fields that had supported types.
        if (shouldPublishEvent) {
            publishEvent(eventId);
        }
    }
}
