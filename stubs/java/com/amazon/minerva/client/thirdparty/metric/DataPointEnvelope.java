// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.metric;

import java.util.ArrayList;
import java.util.List;

/** A data point as it is handed to the upload service. */
public final class DataPointEnvelope {
    public final String mName;
    public final String mType;
    public final String mValue;

    public DataPointEnvelope(final String name, final String type, final String value) {
        mName = name;
        mType = type;
        mValue = value;
    }

    public static List<DataPointEnvelope> convertToEnvelopes(final List<DataPoint> dataPoints) {
        final List<DataPointEnvelope> envelopes = new ArrayList<>();
        for (DataPoint dataPoint : dataPoints) {
            envelopes.add(new DataPointEnvelope(dataPoint.mName, dataPoint.mType.name(), dataPoint.mValue));
        }
        return envelopes;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
