package com.amazon.alexa.datastore.packagemanager.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the AMP DataStore Directive types that Alexa handles.
 *
 */
public enum PackageManagerDirective {

    INSTALL_PACKAGE("InstallPackage"), // install an APL or widget package
    REMOVE_PACKAGE("RemovePackage"),  // remove an APL or widget package
    REPORT_STATE("ReportState"); // Report all packages to Alexa

    /**
     * Lookup table from wire name to constant, filled once when the class loads.
     */
    private static final Map<String, PackageManagerDirective> CONSTANTS = new HashMap<String, PackageManagerDirective>();

    static {
        // Wire names must be unique; if two constants shared a name, the later one would silently
        // replace the earlier one in the map.
        for (final PackageManagerDirective c : values()) {
            CONSTANTS.put(c.getName(), c);
        }
    }

    private final String mName;

    PackageManagerDirective(final String name) {
        mName = name;
    }

    /**
     * This returns the {@link PackageManagerDirective} instance for the string value
     *
     * @param constant The string value
     * @return The {@link PackageManagerDirective} instance for the string value
     */
    public static PackageManagerDirective fromValue(final String constant) {
        // The match is exact and case-sensitive: "InstallPackage" resolves, "installpackage"
        // throws. A null argument also throws, because HashMap returns null for a null key.
        final PackageManagerDirective packageManagerDirective = CONSTANTS.get(constant);
        if (packageManagerDirective == null) {
            throw new IllegalArgumentException(constant);
        }
        return packageManagerDirective;
    }

    public final String getName() {
        return mName;
    }
}
