package com.amazon.alexa.datastore.configuration;

public final class ArcusDataStoreNativeClient {

    private ArcusDataStoreNativeClient() {
    }

    /**
     * The native method to update the cached arcus configuration.
     */
    public static native void updateArcusConfigCache(String config);
}
