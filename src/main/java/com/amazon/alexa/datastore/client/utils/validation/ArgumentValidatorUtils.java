package com.amazon.alexa.datastore.client.utils.validation;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The helper class to validate arguments of various API methods.
 */
public final class ArgumentValidatorUtils {
    private static final String TAG = ArgumentValidatorUtils.class.getSimpleName();

    /**
     * Maximum valid namespace name length.
     */
    private static final int MAX_NAMESPACE_NAME_LEN = 512;

    /**
     * Maximum valid region name length.
     */
    private static final int MAX_REGION_NAME_LEN = 127;

    private static final String INTERNAL_STORAGE_REGION = "InternalStorage";

    /**
     * The pattern to match valid keys.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9:_.-]{0,511}");

    /**
     * Checks if an input string is null or empty.
     *
     * @param str the input string.
     * @return true if the string is null or empty, false otherwise.
     */
    private static boolean checkNullOrEmpty(final String str) {
        return (str == null) || str.isEmpty();
    }

    /**
     * Validates a namespace.
     * <p></p>
     * The namespace name must match the given pattern. Also, the namespace name
     * should not be a SQLite reserved keyword.
     *
     * @param namespace       the namespace name.
     * @param namespacePattern the regex Pattern for matching namespace
     * @return true, if the namespace name is valid, false otherwise.
     */
    public static boolean validateNamespace(final String namespace, final Pattern namespacePattern) {
        boolean isValidNamespace = !checkNullOrEmpty(namespace);
        // The limit is strict, so a 511-character name passes and a 512-character name fails.
        isValidNamespace = isValidNamespace && namespace.length() < MAX_NAMESPACE_NAME_LEN;
        // The whole name must match the pattern, not just a prefix, because matches() is used
        // rather than find().
        isValidNamespace = isValidNamespace && namespacePattern.matcher(namespace).matches();
        // Names are uppercased in Locale.US before the keyword lookup, so "table" and "Table" are
        // both rejected and the check does not vary with the device locale.
        isValidNamespace = isValidNamespace && !ArgumentValidatorConstants.SQLITE_KEYWORDS
                .contains(namespace.toUpperCase(Locale.US));

        return isValidNamespace;
    }

    /**
     * Validates a region name.
     *
     * @param region the input region name.
     * @return true, if the region name is valid.
     */
    public static boolean validateRegion(final String region) {
        boolean isValidRegion = !checkNullOrEmpty(region);

        // Unlike namespaces, the region limit is inclusive, so a 127-character region is valid.
        // The name "InternalStorage" is refused, compared case-sensitively.
        isValidRegion = isValidRegion && (region.length() <= MAX_REGION_NAME_LEN)
            && !INTERNAL_STORAGE_REGION.equals(region)
            && !ArgumentValidatorConstants.SQLITE_KEYWORDS.contains(
                region.toUpperCase(Locale.US));

        return isValidRegion;
    }

    /**
     * Validates a key.
     *
     * @param key the input key
     * @return true, if the key is valid.
     */
    public static boolean validateKey(final String key) {
        // Null and empty keys are rejected here even though the pattern would accept an empty
        // string.
        if (checkNullOrEmpty(key)) {
            return false;
        }
        try {
            // Keys may hold only ASCII letters, digits, colon, underscore, dot and hyphen, up to
            // 511 characters.
            return KEY_PATTERN.matcher(key).matches();
        } catch (RuntimeException e) {
            // Any runtime error from matching is logged and treated as an invalid key rather than
            // thrown to the caller.
            Log.e(TAG, "Error while getting the matcher for key : ", e);
        }

        return false;
    }
}
