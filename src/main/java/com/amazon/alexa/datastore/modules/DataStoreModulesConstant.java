/*
 * Holds scheduling durations, config keys and event names shared by the data store modules; the
 * interval values are computed once, when the class loads.
 */
package com.amazon.alexa.datastore.modules;

import android.os.Build;

public class DataStoreModulesConstant {
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    public static final int FLEX_TIME_MILLISEC = 5 * 60 * 1000; // 5 minutes
    /**
     * 1,200,000 ms (20 minutes) on API level N and above, otherwise 900,000 ms (15 minutes).
     */
    public static final int JOB_INTERVAL_MILLIS =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 20 : 15) * 60 * 1000;
    // Common Directive configs
    public static final String DATA_REFRESH_ENABLED = "data_refresh_module_enabled";
    public static final String REFRESH_SCHEDULER_ENABLED = "refresh_scheduler_enabled";
    // Data Refresh Module Directive configs
    public static final String EXECUTE_MODULE_COMMAND = "executeModuleCommandPayload";
    // Event names for CSM
    public final static String EVENT_NAMESPACE = "Alexa.DataStore";
    public static final String MODULE_EVENT_NAME = "ModuleEvent";
    public static final String EXECUTION_ERROR_NAME = "ExecutionError";
}
