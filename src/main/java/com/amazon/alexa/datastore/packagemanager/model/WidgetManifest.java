/*
 * Widget-package manifest: reports WIDGET as both package and manifest type, and keeps the JSON
 * package object as an untyped map.
 */
package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetManifest extends Manifest {
    @JsonProperty("package")
    private Map<String, Object> packageDetails;

    @Override
    public PackageType getPackageType() {
        return PackageType.WIDGET;
    }

    @Override
    public ManifestType getManifestType() {
        return ManifestType.WIDGET;
    }

    /**
     * Returns the map itself, or null when the JSON had no package key.
     */
    public Map<String, Object> getPackage() {
        return packageDetails;
    }
}
