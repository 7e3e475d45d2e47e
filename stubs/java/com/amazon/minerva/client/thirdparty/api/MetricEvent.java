// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.api;

import com.amazon.minerva.client.thirdparty.metric.DataPoint;
import com.amazon.minerva.client.thirdparty.metric.Timestamp;
import com.amazon.minerva.client.thirdparty.metric.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A metric event of one metric group and schema: typed values by key. */
public class MetricEvent {
    public static final String TAG = "MetricEvent";

    public final String mMetricGroupId;
    public final String mSchemaId;
    public final UUID mMetricEventId = UUID.randomUUID();
    public final Map<String, Map.Entry<ValueType, String>> mKeyValuePairs = new LinkedHashMap<>();
    public int mSamplingRate = 100;
    public int mNumInvalidKeyValuePairs;
    public Timestamp mClientTimestamp;

    public MetricEvent(final String metricGroupId, final String schemaId) {
        mMetricGroupId = metricGroupId;
        mSchemaId = schemaId;
    }

    /** A key must be a non-empty name; each invalid key is counted and makes the event invalid. */
    public boolean IsCustomKeyValid(final String key) {
        if (key == null || key.isEmpty()) {
            mNumInvalidKeyValuePairs++;
            return false;
        }
        return true;
    }

    public void addLong(final String key, final long value) {
        if (IsCustomKeyValid(key)) {
            mKeyValuePairs.put(key, ValueType.LONG.of(value));
        }
    }

    public void addString(final String key, final String value) {
        if (IsCustomKeyValid(key)) {
            mKeyValuePairs.put(key, ValueType.STRING.of(value));
        }
    }

    public List<DataPoint> getKeyValuePairsAsDataPoints() {
        final List<DataPoint> dataPoints = new ArrayList<>();
        for (Map.Entry<String, Map.Entry<ValueType, String>> pair : mKeyValuePairs.entrySet()) {
            dataPoints.add(new DataPoint(pair.getKey(), pair.getValue().getKey(), pair.getValue().getValue()));
        }
        return dataPoints;
    }

    public void clear() {
        mKeyValuePairs.clear();
        mNumInvalidKeyValuePairs = 0;
    }

    @Override
    public String toString() {
        return mMetricGroupId + "/" + mSchemaId + " " + mKeyValuePairs;
    }
}
