/*
 * Metric keys under which the service records timings: registration and pause/resume latencies go
 * through addLatency with a start time, while the five object-command keys are chosen by command
 * name in recordCommandLatency and stored with addLong.
 */
package com.amazon.alexa.datastore.apl.extension;

public final class MetricConstants {

    public static final String REGISTRATION_LATENCY = "DSE_Service_Registration_Latency";
    public static final String ON_CLIENT_PAUSED_LATENCY = "DSE_Service_OnClientPaused_Latency";
    public static final String ON_CLIENT_RESUMED_LATENCY = "DSE_Service_OnClientResumed_Latency";
    public static final String GET_OBJECT_COMMAND_LATENCY = "DSE_Service_GetObjectCommand_Latency";
    public static final String PUT_OBJECT_COMMAND_LATENCY = "DSE_Service_PutObjectCommand_Latency";
    public static final String REMOVE_OBJECT_COMMAND_LATENCY = "DSE_Service_RemoveObjectCommand_Latency";
    public static final String WATCH_OBJECT_COMMAND_LATENCY = "DSE_Service_WatchObjectCommand_Latency";
    public static final String UNWATCH_OBJECT_COMMAND_LATENCY = "DSE_Service_UnwatchObjectCommand_Latency";
}
