/*
 * Holds the fixed strings that metric producers and the metric pipeline must agree on: metric
 * names for the datastore (DS_), its package manager (DSPM_) and DSM refresh, plus dimension names
 * and a list of Minerva predefined fields. Nothing here runs; each value is the exact key a metric
 * is stored under, so renaming a constant is harmless but changing its string splits the metric's
 * history. MetricsManager reads DS_INGRESS and REGION_DIMENSION_NAME directly when it opens an
 * event; the rest reach it through callers as the metricName argument.
 */
package com.amazon.alexa.datastore.metrics;

import com.amazon.minerva.client.common.api.Predefined;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains constants that will have to be known by the metric client code, and the
 * metric collection code in order for metrics collection to succeed.
 */

public class MetricsConstants {
    /** This is a constant to be used only when a metric id is required. But it should not be used
     *  to add any metric data normally. */
    public static final String DUMMY_METRIC_ID = "DUMMY_METRIC_ID";

    /** Datastore related metrics. */
    public static final String DS_INITAPI_LATENCY = "DS_InitAPI_Latency";
    /**
     * Most operations get a _Latency name and a matching _Success name. Many also have a separate
     * _Client_ variant, so one operation can be recorded under two distinct keys.
     */
    public static final String DS_SHUTDOWNAPI_LATENCY = "DS_ShutdownAPI_Latency";

    public static final String DS_CONNECTAPI_LATENCY = "DS_ConnectAPI_Latency";
    /**
     * When a _Success name goes through MetricsManager.recordCountMetrics or addSuccess, the value
     * recorded is 1 for true and 0 for false. An average over ten calls with eight successes reads
     * 0.8.
     */
    public static final String DS_INITAPI_SUCCESS = "DS_InitAPI_Success";
    public static final String DS_SHUTDOWNAPI_SUCCESS = "DS_ShutdwonAPI_Success";
    public static final String DS_CONNECTAPI_SUCCESS = "DS_ConnectAPI_Success";
    public static final String DS_DISCONNECTAPI_SUCCESS = "DS_DisconnectAPI_Success";
    public static final String DS_TOTAL_CONNECTIONS = "DS_Total_Connections";
    public static final String DS_CLIENT_CONNECTAPI_LATENCY = "DS_Client_ConnectAPI_Latency";
    public static final String DS_CLIENT_DISCONNECTAPI_LATENCY = "DS_Client_DisconnectAPI_Latency";
    public static final String DS_ARCUS_SYNC_LATENCY = "DS_Arcus_Sync_Latency";
    public static final String DS_ARCUSSYNC_SUCCESS = "DS_ArcusSync_Success";
    public static final String DS_ARCUSSYNC_THROTTLE = "DS_ArcusSync_Throttle";
    public static final String DS_CLIENT_CONNECT_API_SUCCESS = "DS_Client_ConnectAPI_Success";
    public static final String DS_DISCONNECTAPI_LATENCY = "DS_DisconnectAPI_Latency";
    /**
     * When a _Latency name goes through MetricsManager.addLatency, the value is
     * System.currentTimeMillis() minus the caller's start time. A start of 1000 read at 1250
     * stores 250, so the start must also come from currentTimeMillis.
     */
    public static final String DS_GETSTRINGAPI_LATENCY = "DS_GetStringAPI_Latency";
    public static final String DS_PUTSTRINGAPI_LATENCY = "DS_PutStringAPI_Latency";
    public static final String DS_GETINTAPI_LATENCY = "DS_GetIntAPI_Latency";
    public static final String DS_PUTINTAPI_LATENCY = "DS_PutIntAPI_Latency";
    public static final String DS_GETBOOLAPI_LATENCY = "DS_GetBoolAPI_Latency";
    public static final String DS_PUTBOOLAPI_LATENCY = "DS_PutBoolAPI_Latency";
    public static final String DS_PURGEAPI_LATENCY = "DS_PurgeAPI_Latency";
    public static final String DS_CONTAINSAPI_LATENCY = "DS_ContainsAPI_Latency";
    public static final String DS_REMOVEKEYAPI_LATENCY = "DS_RemoveKeyAPI_Latency";
    public static final String DS_GETALLAPI_LATENCY = "DS_GetAllAPI_Latency";
    public static final String DS_CLIENT_GETSTRINGAPI_LATENCY = "DS_Client_GetStringAPI_Latency";
    public static final String DS_CLIENT_PUTSTRINGAPI_LATENCY = "DS_Client_PutStringAPI_Latency";
    public static final String DS_CLIENT_GETINTAPI_LATENCY = "DS_Client_GetIntAPI_Latency";
    public static final String DS_CLIENT_PUTINTAPI_LATENCY = "DS_Client_PutIntAPI_Latency";
    public static final String DS_CLIENT_GETBOOLAPI_LATENCY = "DS_Client_GetBoolAPI_Latency";
    public static final String DS_CLIENT_PUTBOOLAPI_LATENCY = "DS_Client_PutBoolAPI_Latency";
    public static final String DS_CLIENT_PURGEAPI_LATENCY = "DS_Client_PurgeAPI_Latency";
    public static final String DS_ClIENT_CONTAINSAPI_LATENCY = "DS_Client_ContainsAPI_Latency";
    public static final String DS_CLIENT_REMOVEKEYAPI_LATENCY = "DS_Client_RemoveKeyAPI_Latency";
    public static final String DS_CLIENT_GETALLAPI_LATENCY = "DS_Client_GetAllAPI_Latency";
    public static final String DS_CLIENT_DEATH_COUNT = "DS_ClientDeath_Count";
    /**
     * Android throws DeadObjectException when a binder call reaches a process that has died. Each
     * name in this group joins that exception to one datastore operation, and the group continues
     * further down for remove, namespace and subscription calls.
     */
    public static final String DS_EXPIRY_DEADOBJECTEXCEPTION_SUCCESS = "DS_Expiry_DeadObjectException_Success";
    public static final String DS_NOTIFICATION_DEADOBJECTEXCEPTION_SUCCESS = "DS_Notification_DeadObjectException_Success";
    public static final String DS_GETALL_DEADOBJECTEXCEPTION_SUCCESS = "DS_GetAll_DeadObjectException_Success";
    public static final String DS_GETALLNAMESPACES_DEADOBJECTEXCEPTION_SUCCESS = "DS_GetAllNamespaces_DeadObjectException_Success";
    public static final String DS_GETSTRING_DEADOBJECTEXCEPTION_SUCCESS = "DS_GetString_DeadObjectException_Success";
    public static final String DS_GETBOOLEAN_DEADOBJECTEXCEPTION_SUCCESS = "DS_GetBoolean_DeadObjectException_Success";
    public static final String DS_GETINT_DEADOBJECTEXCEPTION_SUCCESS = "DS_GetInt_DeadObjectException_Success";
    public static final String DS_PUT_DEADOBJECTEXCEPTION_SUCCESS = "DS_Put_DeadObjectException_Success";
    /**
     * These _Count names take a plain Long, for example through
     * MetricsManager.logMinervaMetric(name, 3L), which hands the value straight to the Minerva
     * manager.
     */
    public static final String DS_ENC_RK_IS_FAILURE_COUNT = "DS_Enc_RK_IS_Failure_Count";
    public static final String DS_ENC_RK_FAILURE_COUNT = "DS_Enc_RK_Failure_Count";
    public static final String DS_ENC_MK_FAILURE_COUNT = "DS_Enc_MK_Failure_Count";
    public static final String DS_ENC_FAILURE_EXCEPTION_TYPE = "DS_Enc_Failure_Exception_Type";
    public static final String DS_GETSTRINGAPI_SUCCESS = "DS_GetStringAPI_Success";
    public static final String DS_PUTSTRINGAPI_SUCCESS = "DS_PutStringAPI_Success";
    public static final String DS_GETINTAPI_SUCCESS = "DS_GetIntAPI_Success";
    public static final String DS_PUTINTAPI_SUCCESS = "DS_PutIntAPI_Success";
    public static final String DS_GETBOOLAPI_SUCCESS = "DS_GetBoolAPI_Success";
    public static final String DS_PUTBOOLAPI_SUCCESS = "DS_PutBoolAPI_Success";
    public static final String DS_PURGEAPI_SUCCESS = "DS_PurgeAPI_Success";
    public static final String DS_CONTAINSAPI_SUCCESS = "DS_ContainsAPI_Success";
    public static final String DS_REMOVEKEYAPI_SUCCESS = "DS_RemoveKeyAPI_Success";
    public static final String DS_GETALLAPI_SUCCESS = "DS_GetAllAPI_Success";
    public static final String DS_REMOVE_DEADOBJECTEXCEPTION_SUCCESS = "DS_Remove_DeadObjectException_Success";
    public static final String DS_CREATENAMESPACE_DEADOBJECTEXCEPTION_SUCCESS = "DS_CreateNamespace_DeadObjectException_Success";
    public static final String DS_REMOVENAMESPACE_DEADOBJECTEXCEPTION_SUCCESS = "DS_RemoveNamespace_DeadObjectException_Success";
    public static final String DS_SUBSCRIPTION_DEADOBJECTEXCEPTION_SUCCESS = "DS_Subscription_DeadObjectException_Success";

    public static final String DS_APP_VERSION = "DS_App_Version";
    /**
     * createEmptyMetricEvent(ingress, region) first stores the ingress under DS_INGRESS and then
     * the region under this name, both through addString, so the event carries them as string
     * values and not as DimensionPayload entries.
     */
    public static final String REGION_DIMENSION_NAME = "DS_Region_Name";

    // Ingress related.
    public static final String DS_INGRESS = "DS_Ingress";

    /** Datastore pkg manager related metrics. */
    public static final String DSPM_BOOT_STATE_REPORT_EVENT_SUCCESS = "DSPM_BootStateReportEvent_Success";
    /**
     * Boot-time and ordinary state reports each have their own _Success and _Latency pair, so the
     * two cases stay separable when queried.
     */
    public static final String DSPM_STATE_REPORT_EVENT_SUCCESS = "DSPM_StateReportEvent_Success";
    public static final String DSPM_BOOT_STATE_REPORT_EVENT_LATENCY = "DSPM_BootStateReportEvent_Latency";
    public static final String DSPM_STATE_REPORT_EVENT_LATENCY = "DSPM_StateReportEvent_Latency";
    public static final String DSPM_INSTALLED_PACKAGES_COUNT = "DSPM_InstalledPackages_Count";
    /**
     * This value starts with DS_ and not DSPM_, so a filter on the DSPM_ prefix will not match it
     * even though the constant sits in this group.
     */
    public static final String DSPM_TOTAL_STORAGE_SIZE = "DS_Packages_FS_Storage_Size";
    public static final String DSPM_INSTALL_PACKAGE_DIRECTIVE_SUCCESS = "DSPM_InstallPackageDirective_Success";
    public static final String DSPM_INSTALL_PACKAGE_DIRECTIVE_LATENCY = "DSPM_InstallPackageDirective_Latency";
    public static final String DSPM_UPDATE_PACKAGE_DIRECTIVE_SUCCESS = "DSPM_UpdatePackageDirective_Success";
    public static final String DSPM_UPDATE_PACKAGE_DIRECTIVE_LATENCY = "DSPM_UpdatePackageDirective_Latency";
    public static final String DSPM_REMOVE_PACKAGE_DIRECTIVE_SUCCESS = "DSPM_RemovePackageDirective_Success";
    public static final String DSPM_REMOVE_PACKAGE_DIRECTIVE_LATENCY = "DSPM_RemovePackageDirective_Latency";
    public static final String DSPM_REPORT_STATE_DIRECTIVE_SUCCESS = "DSPM_ReportStateDirective_Success";
    public static final String DSPM_REPORT_STATE_DIRECTIVE_LATENCY = "DSPM_ReportStateDirective_Latency";
    public static final String DSPM_DEVICE_CONTEXT_LATENCY = "DSPM_DeviceContext_Latency";
    public static final String DSPM_ERROR_EVENT_SUCCESS = "DSPM_ErrorEvent_Success";
    public static final String DSPM_CLIENT_GETMANIFEST_API_LATENCY = "DSPM_Client_GetManifestAPI_Latency";
    public static final String DSPM_CLIENT_GETSTATE_API_LATENCY = "DSPM_Client_GetStateAPI_Latency";
    public static final String DSPM_CLIENT_CONNECT_API_LATENCY = "DSPM_Client_ConnectAPI_Latency";
    public static final String DSPM_CLIENT_CONNECT_API_SUCCESS = "DSPM_Client_ConnectAPI_Success";
    public static final String DSPM_CLIENT_GETMANIFEST_API_SUCCESS = "DSPM_Client_GetManifestAPI_Success";
    public static final String DSPM_CLIENT_GETSTATE_API_SUCCESS = "DSPM_Client_GetStateAPI_Success";
    public static final String DSPM_CLIENT_DISCONNECT_API_LATENCY = "DSPM_Client_DisconnectAPI_Latency";
    public static final String DSPM_CLIENT_GETRESOURCES_API_LATENCY = "DSPM_Client_GetResourcesAPI_Latency";
    public static final String DSPM_CLIENT_GETRESOURCE_API_LATENCY = "DSPM_Client_GetResourceAPI_Latency";
    public static final String DSPM_CLIENT_GETRESOURCES_API_SUCCESS = "DSPM_Client_GetResourcesAPI_Success";
    public static final String DSPM_CLIENT_GETRESOURCE_API_SUCCESS = "DSPM_Client_GetResourceAPI_Success";

    /** Datastore dsm metrics. */
    public static final String DSM_REFRESH_QUERY_SUCCESS = "DSM_Refresh_Query_Success";
    /**
     * Refresh has a success flag and a latency like the API names, plus two counts that take
     * arbitrary Long values rather than 1 or 0.
     */
    public static final String DSM_REFRESH_QUERY_LATENCY = "DSM_Refresh_Query_Latency";
    public static final String DSM_REFRESH_EXECUTIONERROR_COUNT = "DSM_Refresh_ExecutionError_Count";
    public static final String DSM_REFRESH_MODULEEVENT_COUNT = "DSM_Refresh_ModuleEvent_Count";

    /** Datastore dimensions. */
    public static final String DATASTORE_CLIENT_NAME = "DS_Client_Name";
    /**
     * Used as a DimensionPayload name, it travels as JSON such as
     * [{"name":"DS_Error_Type","value":"Timeout"}]. MetricsManager.logMinervaMetric parses that
     * into a list of DimensionPayload objects, and unknown JSON fields are ignored. An empty
     * string skips parsing and records the metric without dimensions.
     */
    public static final String DS_ERROR_TYPE_DIMENSION = "DS_Error_Type";
    /**
     * These name and value dimensions are not referenced in this package; their
     * values must still match whatever reads them.
     */
    public static final String SARAS_METRIC_NAME = "Saras_MetricName";
    public static final String SARAS_METRIC_VAL = "Saras_MetricVal";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. set still replaces an element in the one shared list that
     * every reader sees. The order of the three entries follows the arguments.
     */
    public static final List<Predefined> PREDEFINEDS = Arrays.asList(Predefined.COUNTRY_OF_RESIDENCE,
            Predefined.PLATFORM, Predefined.OTA_GROUP_NAME);

    /*** Create namespace related */
    public static final String DS_CREATENAMESPACEAPI_LATENCY = "DS_CreateNamespaceAPI_Latency";
    /**
     * The create-namespace names follow the same API, _Client_ and _Success pattern as the
     * operations above. DS_CREATENAMESPACE_DEADOBJECTEXCEPTION_SUCCESS earlier in the class covers
     * the same operation.
     */
    public static final String DS_CLIENT_CREATENAMESPACEAPI_LATENCY = "DS_Client_CreateNamespaceAPI_Latency";
    public static final String DS_CREATENAMESPACEAPI_SUCCESS = "DS_CreateNamespaceAPI_Success";
}
