package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents the APL package manifest file parsed from JSON. {@link PackageManifest}
 * contains extensions which need to be granted and auto initialised.
 * {@link PackageManifest} also hosts the presentation
 * definitions of feature which is sent by the package
 * {@link PackageManifest} also has publishing information
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PackageManifest extends Manifest {

    /**
     * An object that contains information about the extensions that are
     * requested and that will be autoinitialized.
     *
     * @see ExtensionWrapper
     */
    @JsonProperty(value = "extensions")
    private ExtensionWrapper mExtensions;

    /**
     * Optional A list of Presentation objects that support different modalities
     * for the same feature.
     *
     * @see Presentation
     */
    @JsonProperty(value = "presentationDefinitions")
    private List<Presentation> mPresentationDefinitions;

    /**
     * Loosely typed dictionary with publishing information for this package.
     */
    @JsonProperty(value = "publishingInformation")
    private Map<String, Object> mPublishingInformation;

    /**
     * The type is fixed by the subclass; the "type" field read from JSON is not consulted.
     */
    @Override
    public final PackageType getPackageType() {
        return PackageType.APL_PACKAGE;
    }

    @Override
    public final ManifestType getManifestType() {
        return ManifestType.PACKAGE;
    }

    public final ExtensionWrapper getExtensions() {
        return mExtensions;
    }

    /**
     * This is the list of requested extensions in the manifest file
     *
     * @return requested Extensions list
     */
    public final List<Extension> getGrantedExtensions() {
        // If either "extensions" or "granted" is missing, the result is an empty list, never null.
        if (mExtensions != null) {
            return mExtensions.getGranted();
        }
        return new ArrayList<>();
    }

    /**
     * This holds the list of autoInitialized extensions in the manifest
     *
     * @return {@link List < Extension >} returns the autoInitialized Extensions
     */
    public final List<Extension> getAutoInitializedExtensions() {
        // If either "extensions" or "autoInitialized" is missing, the result is an empty list,
        // never null.
        if (mExtensions != null) {
            return mExtensions.getAutoInitialized();
        }
        return new ArrayList<>();
    }

    /**
     * A missing key gives a new mutable empty list; a present key returns the parsed list itself,
     * not a copy.
     */
    public final List<Presentation> getPresentationDefinitions() {
        if (mPresentationDefinitions != null) {
            return mPresentationDefinitions;
        }
        return new ArrayList<>();
    }

    public final Map<String, Object> getPublishingInformation() {
        if (mPublishingInformation != null) {
            return mPublishingInformation;
        }
        // The empty map here is immutable, so callers must not try to add to it.
        return Collections.emptyMap();
    }

}
