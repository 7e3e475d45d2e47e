// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.metric;

import java.util.AbstractMap;
import java.util.Map;

/** Type of a metric value; a value is kept as its type and its text. */
public enum ValueType {
    LONG, STRING, BOOLEAN, SYMBOL;

    public Map.Entry<ValueType, String> of(final Object value) {
        return new AbstractMap.SimpleImmutableEntry<>(this, String.valueOf(value));
    }
}
