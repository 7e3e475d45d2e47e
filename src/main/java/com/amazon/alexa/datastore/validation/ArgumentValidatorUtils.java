/*
 * Static checks on namespace, region and key strings that answer false for null or empty input
 * instead of throwing, so callers can simply reject bad arguments.
 */
package com.amazon.alexa.datastore.validation;

import android.util.Log;

import com.amazon.alexa.datastore.client.utils.validation.ArgumentValidatorConstants;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ArgumentValidatorUtils {

  /**
   * Letters, digits and the characters colon, underscore, dot and hyphen, at most 511 of them; the
   * empty match is never reached because validateKey rejects empty keys first.
   */
  private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9:_.-]{0,511}");
  private static final String TAG = ArgumentValidatorUtils.class.getSimpleName();
  private static final String INTERNAL_STORAGE_REGION = "InternalStorage";
  private static final int MAX_REGION_NAME_LEN = 127;
  /**
   * The strict less-than test caps namespaces at 511 characters.
   */
  private static final int MAX_NAMESPACE_NAME_LEN = 512;

  private static boolean checkNullOrEmpty(String name) {
    return name == null || name.isEmpty();
  }

  public static boolean validateNamespace(String namespace, final Pattern pattern) {
    boolean matches = false;
    // Upper-casing with Locale.US keeps the keyword lookup independent of the device locale.
    if (!checkNullOrEmpty(namespace)
            && namespace.length() < MAX_NAMESPACE_NAME_LEN
            && pattern.matcher(namespace).matches()
            && !ArgumentValidatorConstants.SQLITE_KEYWORDS.contains(namespace.toUpperCase(Locale.US))) {
      matches = true;
    }

    return matches;
  }

  public static boolean validateRegion(final String region) {
    // The reserved-name test is case-sensitive, so "internalstorage" still passes.
    return !checkNullOrEmpty(region)
            && region.length() <= MAX_REGION_NAME_LEN
            && !INTERNAL_STORAGE_REGION.equals(region)
            && !ArgumentValidatorConstants.SQLITE_KEYWORDS.contains(region.toUpperCase(Locale.US));
  }

  public static boolean validateKey(final String key) {
    if (checkNullOrEmpty(key)) {
      return false;
    }
    // A failure while matching is logged and reported as an invalid key.
    try {
      return KEY_PATTERN.matcher(key).matches();
    } catch (RuntimeException exception) {
      Log.d(TAG, "Error while getting the matcher for key : ", exception);
      return false;
    }
  }
}
