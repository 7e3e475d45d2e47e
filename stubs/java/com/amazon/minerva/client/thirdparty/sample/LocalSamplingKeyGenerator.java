// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.sample;

import java.util.Random;

/** The device's sampling key: an event is kept when its sampling rate exceeds it. */
public final class LocalSamplingKeyGenerator {
    private static final int SAMPLING_KEY = new Random().nextInt(100);

    private LocalSamplingKeyGenerator() {
    }

    public static int getLocalSamplingKey() {
        return SAMPLING_KEY;
    }
}
