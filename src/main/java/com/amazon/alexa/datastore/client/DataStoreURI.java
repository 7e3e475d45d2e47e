package com.amazon.alexa.datastore.client;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The URI uniquely identifies an entity within the DataStore.
 * The URI format: datastore://<region>[/<namespace>[/<key>]]
 *  The following characters are allowed in DataStore URI: [a-zA-Z0-9:_.-]
 */
public class DataStoreURI {
    private static final String TAG = DataStoreURI.class.getName();

    /**
     * The first character may not be '.' or '-'. With 511 more characters allowed, each segment is
     * 1 to 512 characters long.
     */
    private static final String ENTITY_NAME_REGEX = "[a-zA-Z0-9:_][a-zA-Z0-9:_.-]{0,511}";
    private static final String DATASTORE_URI_SCHEMA = "datastore";
    private static final String DATASTORE_URI_SCHEMA_DELIMITER = "://";
    private static final String DATASTORE_URI_DELIMITER = "/";
    private static final String URI_REGEX = String.format("%s%s(%s)(/%s)?(/%s)?",
            DATASTORE_URI_SCHEMA, DATASTORE_URI_SCHEMA_DELIMITER, ENTITY_NAME_REGEX, ENTITY_NAME_REGEX, ENTITY_NAME_REGEX);
    private static final int REGION_GROUP_INDEX = 1;
    private static final int NAMESPACE_GROUP_INDEX = 2;
    private static final int KEY_GROUP_INDEX = 3;

    private String mNamespace;
    private String mKey;
    private String mRegion;

    DataStoreURI(final String region, final String namespace, final String key) {
        Log.d(TAG, String.format("Setting DataStoreURI object with region: %s, namespace: %s and key: %s", region, namespace, key));
        this.mRegion = region;
        this.mNamespace = namespace;
        this.mKey = key;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getNamespace() {
        return this.mNamespace;
    }

    public String getKey() {
        return this.mKey;
    }

    @Override
    public String toString() {
        // Rebuilds the URI from its parts, so a parsed URI prints back the same text it was parsed
        // from.
        return DATASTORE_URI_SCHEMA
                + DATASTORE_URI_SCHEMA_DELIMITER
                + this.mRegion
                + ((this.mNamespace == null) ? "" : (DATASTORE_URI_DELIMITER + this.mNamespace))
                + ((this.mKey == null) ? "" : (DATASTORE_URI_DELIMITER + this.mKey));
    }

    /**
     * This is to create a DataStoreURI object and return to the clients using this library.
     *
     * @param uri String
     * @return DataStoreURI DataStoreURI object, or null if the URI is invalid
     */
    public static DataStoreURI parse(final String uri) {
        Matcher uriMatcher;
        if (StringUtils.isBlank(uri)
                || !uri.startsWith(DATASTORE_URI_SCHEMA + DATASTORE_URI_SCHEMA_DELIMITER)
                || uri.endsWith(DATASTORE_URI_DELIMITER)) {
            Log.e(TAG, "Invalid URI: " + uri);
            Log.d(TAG, "Either input string is empty/null/blank or schema is incorrect or input string ends with unexpected character in the URI " + uri);
            return null;
        }
        uriMatcher = getMatcher(uri, URI_REGEX);
        // matches() needs the whole string to fit the pattern, so a fourth segment such as
        // "/a/b/c/d" is rejected and null is returned.
        if (uriMatcher == null || !uriMatcher.matches()) {
            Log.e(TAG, uri + " is invalid URI.");
            Log.d(TAG, "A valid URI will have group/field either (region) or (region and namespace) or (region, namespace and key). " +
                    "Allowed characters for these fields are: " + ENTITY_NAME_REGEX);
            return null;
        }
        try {
            Log.d(TAG, "Valid URI. Preparing DataStoreURI object for " + uri);
            return new DataStoreURI(uriMatcher.group(REGION_GROUP_INDEX), getGroup(uriMatcher.group(NAMESPACE_GROUP_INDEX)),
                    getGroup(uriMatcher.group(KEY_GROUP_INDEX)));
        } catch (RuntimeException e) {
            Log.e(TAG, "URI is invalid. Could not find the required groups due to", e);
            return null;
        }
    }

    /**
     * This-is a helper method for cleanup and fetch of each of the namespace/key substrings from the matcher group.
     * This groupString might start with "/", which needs to be trimmed.
     *
     * @param groupString String
     * @return String For groupString= /first, returns first. For groupString= "", returns null
     */
    static String getGroup(final String groupString) {
        // An absent group comes back as null, and null is also kept for the field, so toString
        // leaves that segment out.
        if (StringUtils.isBlank(groupString)) {
            return null;
        }
        // Strips the leading slash captured by the group, so "/first" becomes "first".
        return groupString.substring(1);
    }

    /**
     * this-is a helper method for getting the matcher
     *
     * @param str String to be matched with the regex pattern provided
     * @param regex Pattern to be matched
     * @return Matcher
     */
    static Matcher getMatcher(final String str, final String regex) {
        Log.d(TAG, "Getting matcher for uri: " + str);
        try {
            final Pattern pattern = Pattern.compile(regex);
            return pattern.matcher(str);
        } catch (final RuntimeException e) {
            Log.e(TAG, "Error while getting the matcher : ", e);
        }
        return null;
    }
}
