package com.amazon.alexa.datastore.metrics;

import android.content.Context;
import android.provider.Settings;

/**
 * Helper class to get value of "USAGE_METRICS_UPLOAD_ENABLED" from
 * system settings
 */
public class MetricUploadSettingsProvider {
    /**
     * This key is looked up in Settings.Secure, so the value is shared across apps on the device.
     */
    private static final String USAGE_METRICS_UPLOAD_ENABLED = "USAGE_METRICS_UPLOAD_ENABLED";

    /**
     * Setting value meaning metrics upload is enabled; also used as the default when the
     * setting is absent.
     */
    private static final int SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE = 1;

    /** Boolean indicating if the metric upload is enabled in the system settings or not.*/
    public boolean isMetricsCollectionEnabled(Context context) {
        // Any stored value other than 1, including 0 or a negative number, counts as disabled.
        return getMetricsUsageField(context) == SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE;
    }

    /** Returns int indicating if the metric upload is enabled in the system settings.*/
    int getMetricsUsageField(Context context) {
        // When the setting has never been written, the default of 1 is returned, so a missing
        // setting counts as enabled.
        return Settings.Secure.getInt(
                context.getContentResolver(),
                USAGE_METRICS_UPLOAD_ENABLED,
                SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE);
    }
}
