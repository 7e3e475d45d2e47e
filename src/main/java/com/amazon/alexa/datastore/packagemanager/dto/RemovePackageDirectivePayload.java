/*
 * A Jackson-bound payload that names the client and the package uri for a removal, and skips any
 * unknown JSON properties.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload of the RemovePackage directive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemovePackageDirectivePayload implements DirectivePayload {

    /**
     * Stays null when the JSON has no clientId, and getClientId returns that null as it is.
     */
    @JsonProperty("clientId")
    private String mClientId;

    @JsonProperty("uri")
    private String mUri;

    @Override
    public PackageManagerDirective getDirectiveType() {
        return PackageManagerDirective.REMOVE_PACKAGE;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUri() {
        return mUri;
    }
}
