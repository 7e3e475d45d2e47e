/*
 * Maps a type string to a PackageType, ignoring case.
 */
package com.amazon.alexa.datastore.packagemanager.model;

import org.apache.commons.lang3.StringUtils;

public enum PackageType {
    APL_PACKAGE,
    WIDGET;

    public static PackageType fromPackageTypeString(String packageTypeString) {
        // Null, empty or whitespace-only input returns null instead of throwing.
        if (StringUtils.isBlank(packageTypeString)) {
            return null;
        }
        // Upper-cases before comparing, so "widget" matches WIDGET; any other text ends at the
        // final null.
        if (packageTypeString.toUpperCase().equals(APL_PACKAGE.name())) {
            return APL_PACKAGE;
        }

        if (packageTypeString.toUpperCase().equals(WIDGET.name())) {
            return WIDGET;
        }

        return null;
    }
}
