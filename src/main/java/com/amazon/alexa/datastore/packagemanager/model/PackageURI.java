package com.amazon.alexa.datastore.packagemanager.model;

import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link PackageURI} class is used to locate an entry inside a package.
 * <pre>
 * The URIs are of the form "scheme" "://", "authority" "/", "package Id" "/", (["resource path" "/"] | "resource path")
 *
 * Example of URI with document in package: "package://TODOLIST/todolist-package/todolist-v1.json"
 * Example of URI with package: "package://TODOLIST/todolist-package/"
 * </pre>
 */
public final class PackageURI {
    /**
     * The URI scheme for the package
     */
    public static final String SCHEME = "package://";

    /**
     * Group indices refer to the capturing groups of the pattern below. Group 5 is the path
     * without a trailing slash, while groups 3 and 4 include the slashes, so adding a group shifts
     * these numbers.
     */
    public static final int AUTHORITY_GROUP_INDEX = 1;
    public static final int PACKAGE_ID_GROUP_INDEX = 2;
    public static final int RESOURCE_PATH_GROUP_INDEX = 5;
    private static final Pattern PACKAGE_URI_REGEX_PATTERN = Pattern.compile(
            SCHEME + "([_\\-a-z\\d:\\.]+)" // hostname
                    + "\\/"
                    + "([_\\-a-z\\d:\\.]+)" // packageId
                    + "(\\/||\\/((([_\\-a-z\\d:\\.]+/)*[_\\-a-z\\d:\\.]+)/?))", // directoryPath
            Pattern.CASE_INSENSITIVE);
    private static final String TAG = PackageURI.class.getName();
    private final String mAuthority;
    private final String mPackageId;
    private final String mResourcePath;

    /**
     * Initialize PackageURI with given authority, package Id and resource path.
     *
     * @param authority    The authority to which the package belongs to.
     * @param packageId    The package Id of the package.
     * @param resourcePath The path of the document withing package.
     */
    private PackageURI(String authority, String packageId, String resourcePath) {
        mAuthority = authority;
        mPackageId = packageId;
        mResourcePath = resourcePath;
    }

    /**
     * Authority
     *
     * @return the authority of the URI
     */
    public final String getAuthority() {
        return mAuthority;
    }

    /**
     * Package Id
     *
     * @return the package Id of the URI
     */
    public final String getPackageId() {
        return mPackageId;
    }

    /**
     * Relative path of the entry in the package. E.g., "todolist-v1.json"
     *
     * @return the resource path
     */
    public final String getResourcePath() {
        return mResourcePath;
    }

    /**
     * Get the string representation of Package URI.
     *
     * @return the string value of the package URI
     */
    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder(SCHEME);
        stringBuilder.append(getAuthority());
        // File.separator is the path separator of the platform, so this gives '/' only on a
        // platform that uses '/'; parse always expects '/'.
        stringBuilder.append(File.separator);
        stringBuilder.append(getPackageId());
        if (!StringUtils.isBlank(mResourcePath)) {
            stringBuilder.append(File.separator);
            stringBuilder.append(mResourcePath);
        }
        return stringBuilder.toString();
    }

    /**
     * Parses the given string to PackageURI {@link PackageURI#parse(String)}.
     *
     * @param packageURI The package URI to be parsed.
     * @return the parsed PackageURI
     */
    public static PackageURI parse(String packageURI) {
        // A null argument throws NullPointerException from matcher(); a non-matching string is
        // logged and returns null instead of throwing.
        Matcher matcher = PACKAGE_URI_REGEX_PATTERN.matcher(packageURI);
        PackageURI parsedPackageURI = null;
        if (matcher.matches()) {
            String authority = matcher.group(AUTHORITY_GROUP_INDEX);
            String packageId = matcher.group(PACKAGE_ID_GROUP_INDEX);
            String resourcePath = matcher.group(RESOURCE_PATH_GROUP_INDEX);

            parsedPackageURI = new PackageURI(authority, packageId, resourcePath);
            Log.d(TAG, "Parsed package uri successfully");
        } else {
            String errorMessage = String.format(
                    "Cannot parse package URI %s as it is not following the required package URI format.", packageURI);
            Log.e(TAG, errorMessage);
        }
        return parsedPackageURI;
    }

    /**
     * Parses the given strings to PackageURI {@link PackageURI#parse(String authority,
     * String packageId, String resourcePath)}.
     *
     * @param authority    The authority to which the package belongs to.
     * @param packageId    The package Id of the package.
     * @param resourcePath The path of the document withing package.
     * @return the parsed PackageURI
     */
    public static PackageURI parse(String authority, String packageId, String resourcePath) {
        // A blank authority or package id returns null without trying to parse.
        if (StringUtils.isBlank(authority) || StringUtils.isBlank(packageId)) {
            return null;
        }

        resourcePath = (StringUtils.isBlank(resourcePath)) ? "" : resourcePath;
        String packageURI = String.format("%s%s/%s/%s", SCHEME, authority, packageId, resourcePath);
        return parse(packageURI);
    }
}
