// Stand-in for the Fire OS metrics client's event (not served by any registry).
package com.amazon.minerva.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A metric event of one program and schema: named values and predefined keys. */
public final class MetricEvent {
    public final String mProgramId;
    public final String mSchemaType;
    public final int mSchemaVersion;
    public final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetricEvent(final String programId, final String schemaType, final int schemaVersion) {
        mProgramId = programId;
        mSchemaType = schemaType;
        mSchemaVersion = schemaVersion;
    }

    public void addPredefined(final Predefined predefined) {
        mValues.put(predefined.name(), "");
    }

    public void addBoolean(final String dataPoint, final boolean value) {
        mValues.put(dataPoint, value);
    }

    public void addLong(final String dataPoint, final long value) {
        mValues.put(dataPoint, value);
    }

    public void addString(final String dataPoint, final String value) {
        mValues.put(dataPoint, value);
    }

    @Override
    public String toString() {
        return mProgramId + "/" + mSchemaType + " " + mValues;
    }
}
