/*
 * One installed package's client id, URI and version, written by Jackson as an entry of the
 * installedPackages list in ContextPayload.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the attributes of an installed package reported in the {@link ContextPayload}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageInformation {

    @JsonProperty(value = "clientId")
    private String mClientId;
    /**
     * Lacks the m prefix the other fields use, but only the JsonProperty name decides the JSON
     * key, so it is still written as uri.
     */
    @JsonProperty(value = "uri")
    private String uri;
    @JsonProperty(value = "version")
    private String mVersion;

    /**
     * Null arguments are accepted; the class-level NON_NULL rule then leaves those keys out of the
     * JSON.
     */
    public PackageInformation(String clientId, String uri, String version) {
        mClientId = clientId;
        this.uri = uri;
        mVersion = version;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUri() {
        return uri;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
