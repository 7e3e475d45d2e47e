package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of a package manifest file.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Manifest implements com.amazon.alexa.datastore.packagemanager.dto.Manifest {
    /**
     * Version of the package
     */
    @JsonProperty("version")
    protected String mVersion;

    /**
     * Type of the package
     */
    @JsonProperty("type")
    protected String mPackageType;

    /**
     * This is the raw "version" string from the manifest, or null if the key is absent.
     */
    public String getVersion() {
        return mVersion;
    }

    @Override
    public String fetchPackageVersion() {
        return mVersion;
    }

    /**
     * Package type: APL or widget
     *
     * @return package type
     */
    public abstract PackageType getPackageType();
}
