package com.amazon.alexa.datastore.client.utils.metrics;

import android.content.Context;
import android.provider.Settings;

/**
 * Fetches the current settings for 'Share your alexa usage data to help improve Alexa' from
 * the device side; metrics upload counts as enabled when the setting is missing.
 */

public class MetricUploadSettingsProvider {
	private static final String USAGE_METRICS_UPLOAD_ENABLED = "USAGE_METRICS_UPLOAD_ENABLED";
	/**
	 * A missing setting reads as this value, so upload counts as enabled unless the setting exists
	 * and holds another value.
	 */
	private static final int SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE = 1;

	public boolean isMetricsCollectionEnabled(Context context) {
		return getMetricsUsageField(context) == SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE;
	}

	/**
	 * Package-private so the raw setting lookup can be replaced in tests.
	 */
	int getMetricsUsageField(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(),
				USAGE_METRICS_UPLOAD_ENABLED, SETTING_METRICS_UPLOAD_USER_ENABLED_TRUE);
	}
}
