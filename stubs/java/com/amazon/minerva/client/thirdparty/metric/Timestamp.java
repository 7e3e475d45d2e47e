// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.metric;

import java.util.TimeZone;

/** A point in time on the device's clock. */
public final class Timestamp {
    public final long epochMillis;

    private Timestamp(final long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The device time zone's offset from UTC at this time, in milliseconds. */
    public long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(epochMillis);
    }
}
