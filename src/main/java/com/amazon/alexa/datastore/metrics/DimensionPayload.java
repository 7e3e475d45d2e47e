package com.amazon.alexa.datastore.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This represents the dimension to be added to the metric, and it will have a name and a value
 * associated with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DimensionPayload {
    /**
     * Jackson maps the JSON keys "name" and "value" onto these fields, so a dimension array reads
     * as [{"name": ..., "value": ...}].
     */
    @JsonProperty("name")
    private String mDimensionName;

    @JsonProperty("value")
    private Object mDimensionValue;

    public DimensionPayload(String name, Object value) {
        mDimensionName = name;
        mDimensionValue = value;
    }

    /**
     * The no-argument constructor lets Jackson build instances when reading a dimension list from
     * JSON.
     */
    public DimensionPayload() {
    }

    public String getName() {
        return mDimensionName;
    }

    public Object getValue() {
        return mDimensionValue;
    }
}
