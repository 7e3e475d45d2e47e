/*
 * Maps each data expiry kind to a fixed integer code and back; a lookup table filled once when the
 * enum loads lets valueOf(int) turn a code back into its constant.
 */
package com.amazon.alexa.datastore.client;

import java.util.HashMap;
import java.util.Map;

public enum DataExpiryType {
    /**
     * No expiry provided.
     */
    NO_EXPIRY(0),

    /**
     * Expiry given as a timestamp.
     */
    TIMESTAMP(1);

    private int expiryType;

    DataExpiryType(final int expiryType) {
        this.expiryType = expiryType;
    }

    public final int getExpiryType() {
        return expiryType;
    }

    private static Map<Integer, DataExpiryType> map = new HashMap<>();

    static {
        for (DataExpiryType dataExpiryType : DataExpiryType.values()) {
            map.put(dataExpiryType.expiryType, dataExpiryType);
        }
    }

    /**
     * Returns null for any code without a constant, such as 2, rather than throwing.
     */
    public static DataExpiryType valueOf(final int expiryType) {
        return map.get(expiryType);
    }
}
