/*
 * Stands in for the native configuration cache of the library amzn_sarasds_wrapper, which is not
 * part of this build: keeps the last configuration that it is given.
 */
package com.amazon.alexa.datastore.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazon.alexa.datastore.configuration.ArcusDataStoreNativeClient", isInAndroidSdk = false)
public class ShadowArcusDataStoreNativeClient {
    /** The cached configuration, as JSON text. */
    public static volatile String sConfig;

    @Implementation
    protected static void updateArcusConfigCache(String config) {
        sConfig = config;
    }
}
