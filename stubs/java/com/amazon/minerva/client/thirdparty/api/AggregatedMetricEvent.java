// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.api;

import com.amazon.minerva.client.thirdparty.metric.AggregatedDouble;
import com.amazon.minerva.client.thirdparty.metric.ValueType;

import java.util.LinkedHashMap;
import java.util.Map;

/** A metric event whose values are aggregated before they are recorded. */
public class AggregatedMetricEvent extends MetricEvent {
    public final Map<String, AggregatedDouble> mAggregatedValues = new LinkedHashMap<>();

    public AggregatedMetricEvent(final String metricGroupId, final String schemaId) {
        super(metricGroupId, schemaId);
    }

    public void convertAggregatedToKeyValuePairs() {
        for (Map.Entry<String, AggregatedDouble> value : mAggregatedValues.entrySet()) {
            mKeyValuePairs.put(value.getKey(), ValueType.STRING.of(value.getValue()));
        }
        mAggregatedValues.clear();
    }
}
