/*
 * Holds one metric dimension as a name and value pair, which Jackson writes and reads under the
 * JSON keys "name" and "value". Unknown keys are ignored on read, and the no-argument constructor
 * lets Jackson create the object.
 */
package com.amazon.alexa.datastore.client.utils.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DimensionPayload {
    @JsonProperty("name")
    private String mDimensionName;

    @JsonProperty("value")
    private Object mDimensionValue;

    public DimensionPayload(String dimensionName, Object dimensionValue) {
        mDimensionName = dimensionName;
        mDimensionValue = dimensionValue;
    }

    public DimensionPayload() {}

    public String getName() {
        return mDimensionName;
    }

    public Object getValue() {
        return mDimensionValue;
    }
}
