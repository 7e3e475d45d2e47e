package com.amazon.alexa.datastore.client.utils.metrics;

/**
 * Where a metric event enters the Data Store; the constant's name is recorded as the DS_Ingress
 * dimension.
 */
public enum DataStoreIngress {
    /**
     * The constant's name is recorded as the DS_Ingress dimension, so renaming one changes the
     * reported value.
     */
    DSApplication,
    ArcusConfigSyncJob,
    RefreshModule,
    APLExtension,
    JavaClient,
    JavaService,
    PackageManager
}
