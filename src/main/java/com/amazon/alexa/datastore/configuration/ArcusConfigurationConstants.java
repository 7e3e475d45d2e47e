package com.amazon.alexa.datastore.configuration;

public class ArcusConfigurationConstants {
    /**
     * These keys are looked up both in the synced configuration JSON and in default shared
     * preferences, so a rename must change both sides.
     */
    public static final String DATA_REFRESH_ENABLED = "data_refresh_module_enabled";
    public static final String PERIODIC_TEMP_CLEANUP_ENABLED = "periodic_temp_cleanup_enabled";
    public static final String WIPE_ON_CRYPT_FAILURE = "wipe_on_crypt_failure";

    /**
     * Attributes which will be used for synchronization.
     */
    public static final String ATTRIBUTE_BUILD_TYPE = "BuildType";
    public static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    public static final String ATTRIBUTE_DEVICE_NAME = "DeviceName";
    public static final String ATTRIBUTE_DEVICE_VERSION = "BuildVersion";
    /**
     * The attribute names are sent along with sync requests, so a rename changes what the remote
     * side receives.
     */
    public static final String ATTRIBUTE_DSN = "DSN";
    public static final String ARCUS_FIRST_SYNC = "arcus_first_sync";
    /**
     * This key holds the interval in minutes, both in the configuration JSON and in preferences.
     */
    public static final String ARCUS_SYNC_INTERVAL = "sync_interval_mins";
    /**
     * Default minutes after which sync request should get triggered
     */
    public static final int DEFAULT_SYNC_INTERVAL_MINS = 1440; //Twenty four hours
    /**
     * Flex time in milliseconds used for the periodic job set up by
     * {@link android.app.job.JobInfo.Builder#setPeriodic(long, long)}.
     */
    public static final int FLEX_TIME_MILLISEC = 900000;//15 Minutes
}
