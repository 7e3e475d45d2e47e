package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {@link PackageState} defines the state of the widget type package.
 */
public class PackageState {
    /**
     * The state of the package. e.g.: INSTALLED, IN_PROGRESS, FAILED, REMOVED
     */
    @JsonProperty(value = "state")
    private String mState;
    /**
     * The version of the widget package
     */
    @JsonProperty(value = "widgetVersion")
    private String mWidgetVersion;

    /**
     * Jackson needs this no-argument constructor to deserialize the state stored in PackageInfo.
     */
    public PackageState() {
    }

    /**
     * The state is free text; nothing checks it against PackageInstallationState.
     */
    public PackageState(String state, String widgetVersion) {
        mState = state;
        mWidgetVersion = widgetVersion;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getWidgetVersion() {
        return mWidgetVersion;
    }

    public void setWidgetVersion(String widgetVersion) {
        mWidgetVersion = widgetVersion;
    }
}
