package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents extensions in the manifest file
 * There are two extensions in manifest file
 * "autoInitialized": These extensions will be loaded along with the package
 * "granted": The client need a request directive to handle this extensions
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtensionWrapper {

    @JsonProperty(value = "autoInitialized")
    private List<Extension> mAutoInitialized;

    @JsonProperty(value = "granted")
    private List<Extension> mGranted;

    /**
     * This is the list of granted extensions in the manifest file of the package
     * @return {@link List<Extension>} returns the {@link Extension}
     */
    public List<Extension> getGranted() {
        // A missing "granted" key gives a new empty list, not the stored field. Adding to that
        // list does not change the wrapper; when the field is present, the stored list itself is
        // returned.
        if (mGranted == null) {
            return new ArrayList<>();
        }
        return mGranted;
    }

    /**
     * This holds the list of auto initialized extensions in the manifest
     * @return {@link List< Extension >} returns the list of Extensions
     */
    public List<Extension> getAutoInitialized() {
        // Handled the same way as granted: null becomes a fresh, detached empty list.
        if (mAutoInitialized == null) {
            return new ArrayList<>();
        }
        return mAutoInitialized;
    }
}
