package com.amazon.alexa.datastore.packagemanager.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the event types sent by the package manager.
 *
 */
public enum PackageManagerEvent {

    STATE_REPORT_EVENT("StateReport"),
    PACKAGE_MANAGER_ERROR("PackageManagerError");

    /**
     * The name is mutable, but CONSTANTS is built at class load, so after setName fromValue still
     * resolves only the old name.
     */
    String mName;

    PackageManagerEvent(String name) {
        mName = name;
    }

    /**
     * Declared after the constants on purpose: a static map in an enum cannot be filled from the
     * constructor, so it is filled in the static block that follows.
     */
    private static final Map<String, PackageManagerEvent> CONSTANTS = new HashMap<String, PackageManagerEvent>();
    static {
        for (final PackageManagerEvent c: values()) {
            CONSTANTS.put(c.getName(), c);
        }
    }

    /**
     * This returns the name string value of the event
     *
     * @return The name string value
     */
    public final String getName() {
        return mName;
    }

    /**
     * This sets the string value for the name
     *
     * @param name The name string value
     */
    public final void setName(final String name) {
        mName = name;
    }

    /**
     * This returns the {@link PackageManagerEvent} instance for the string value
     *
     * @param constant The string value
     * @return The {@link PackageManagerEvent} instance for the string value
     */
    public static PackageManagerEvent fromValue(final String constant) {
        // The lookup is exact and case-sensitive; unknown or null names throw
        // IllegalArgumentException instead of returning null.
        final PackageManagerEvent packageManagerEvent = CONSTANTS.get(constant);
        if (packageManagerEvent == null) {
            throw new IllegalArgumentException(constant);
        } else {
            return packageManagerEvent;
        }
    }
}
