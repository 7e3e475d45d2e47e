package com.amazon.alexa.datastore.packagemanager.dto;

/**
 * Enum item that represents the installation state of a widget type package.
 */
public enum PackageInstallationState {
    /**
     * The names are compared as strings against the state field of PackageState, so renaming a
     * constant changes what is persisted and matched.
     */
    INSTALLED,
    IN_PROGRESS,
    FAILED,
    REMOVED
}
