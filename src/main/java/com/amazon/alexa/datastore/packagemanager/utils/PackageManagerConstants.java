/*
 * Holds the string constants shared across the package manager: the directive namespace, the
 * prefixes and separator that PackageManagerUtils joins into per-package namespaces, the
 * data-store keys and an error message prefix.
 */
package com.amazon.alexa.datastore.packagemanager.utils;

/**
 *
 * Constants and enums common to Package Manager.
 *
 */
public class PackageManagerConstants {

    public static final String PACKAGE_MANAGER_NAMESPACE = "Alexa.DataStore.PackageManager";

    public static final String PACKAGE_MANAGER_STATE = "PackageManagerState";

    /**
     * PackageManagerUtils joins this, the separator, the client id built from the authority, the
     * separator and the packageId, for example Widget_SPEECHLET_auth_pkg.
     */
    public static final String NAMESPACE_PREFIX = "Widget";

    /**
     * Joined with the authority as given rather than a client id, for example Package_auth_pkg.
     */
    public static final String NAMESPACE_PREFIX_NEW = "Package";

    public static final String NAMESPACE_SEPARATOR = "_";

    public static final String VERSION = "version";

    // package data store attributes
    public static final String REGION = "Packages";

    public static final String CREDENTIALS_KEY_PATH = "credentials";

    public static final String MANIFEST_FILE_NAME = "manifest";

    /**
     * Ends in a colon and a space so that the packageId can be appended directly.
     */
    public static final String VERSION_ERROR = "Error in fetching package version from Data Store for packageId: ";

    public static final String DATA_SOURCE = "datasource";

    public static final String DATA_SOURCE_URL = "datasourceUrl";

    public static final String EXTENSIONS_KEY = "extensions";

    public static final String DOCUMENT = "document";

    public static final String DOCUMENT_URL = "documentUrl";

    public static final String CONTENT_KEY_PATH = "content";

    /**
     * A JSON object with no fields.
     */
    public static final String EMPTY_PAYLOAD = "{}";
}
