// Stand-in for the metrics client library's platform check (not served by any registry).
package com.amazon.minerva.client.common.internal.util;

import android.os.Build;

/**
 * Tells whether the device runs Fire OS, whose system metrics service takes the events, or plain
 * Android, where the app's own client does.
 */
public final class DevicePlatformIdentifierUtil {
    private static final DevicePlatformIdentifierUtil INSTANCE = new DevicePlatformIdentifierUtil();

    public final boolean mIsDevicePlatformFireOS = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

    public static DevicePlatformIdentifierUtil getInstance() {
        return INSTANCE;
    }
}
