package com.amazon.alexa.datastore.packagemanager.dto;

/**
 * {@link PackageInfo} contains attributes of a package that are persisted in the data store. Each member is represented
 * as a string.
 *
 */
public class PackageInfo {
    /**
     * The string value of {@link Credentials} for the package.
     */
    private String mCredentials;
    /**
     * The string value of manifest for the package.
     */
    private String mManifest;
    /**
     * The string value of the {@link PackageState} of the package.
     */
    private String mWidgetState;

    /**
     * Holds the serialized Credentials JSON as a string, not a Credentials object, so callers must
     * parse it themselves.
     */
    public String getCredentials() {
        return mCredentials;
    }

    public void setCredentials(String credentials) {
        mCredentials = credentials;
    }

    public String getManifest() {
        return mManifest;
    }

    public void setManifest(String manifest) {
        mManifest = manifest;
    }

    /**
     * Despite its name, this holds the serialized PackageState JSON, not a
     * PackageInstallationState name.
     */
    public String getWidgetState() {
        return mWidgetState;
    }

    public void setWidgetState(String widgetState) {
        mWidgetState = widgetState;
    }
}
