/*
 * Contract for manifests: package version and widget-or-package type.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

public interface Manifest {
    String fetchPackageVersion();
    ManifestType getManifestType();

    enum ManifestType {
        WIDGET,
        PACKAGE
    }
}
