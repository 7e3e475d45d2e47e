/*
 * Wraps the list of installed packages for Jackson, written under the key installedPackages; the
 * class-level NON_NULL rule drops that key when the list is null.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The {@link ContextPayload} class holds the {@link PackageInformation} data of the installed packages.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContextPayload {

    @JsonProperty(value = "installedPackages")
    private List<PackageInformation> mInstalledPackages;

    /**
     * Keeps the caller's list reference as given, so later edits to that list appear in the
     * serialized output.
     */
    public ContextPayload(List<PackageInformation> installedPackages) {
        mInstalledPackages = installedPackages;
    }

    public List<PackageInformation> getInstalledPackages() {
        return mInstalledPackages;
    }

    public void setInstalledPackages(List<PackageInformation> installedPackages) {
        mInstalledPackages = installedPackages;
    }
}
