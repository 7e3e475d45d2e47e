package com.amazon.alexa.datastore.packagemanager.storage;

/**
 * Class for storing the keys for data handled by package management service.
 */
public final class DataStoreKeys {

    /**
     * Key for state in data store.
     */
    public static final String PACKAGE_STATE_KEY = "widgetState";

    /**
     * Client id applied for this namespace.
     */
    public static final String CLIENT_ID = "clientId";

    /**
     * Key names here are shared with the stored data; changing a value makes existing entries
     * unreachable.
     */
    public static final String CREDENTIALS_KEY = "credentials";

    public static final String PACKAGE_URI = "packageUri";

    public static final String MANIFEST_KEY = "manifest";

    public static final String CONTENT_KEY = "content";

    public static final String PACKAGE_TYPE = "packageType";

    /**
     * To prevent instantiation.
     */
    private DataStoreKeys() {

    }
}
