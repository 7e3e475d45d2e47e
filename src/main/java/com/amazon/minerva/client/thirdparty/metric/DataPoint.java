package com.amazon.minerva.client.thirdparty.metric;

/**
 * A datapoint consists of a name, value type, and value.
 */
public final class DataPoint {
    final String mName;
    final ValueType mType;
    final String mValue;

    /**
     * The constructor runs no null checks, and the value is kept as a string whatever the type is.
     */
    public DataPoint(final String name, final ValueType type, final String value) {
        mName = name;
        mType = type;
        mValue = value;
    }
}
