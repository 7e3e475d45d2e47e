package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Payload of the InstallPackage directive. The manifest is kept as a plain Object, so it is
 * written back as the JSON that was received and parsed into its concrete type afterwards.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallPackageDirectivePayload implements DirectivePayload {

    @JsonProperty("clientId")
    private String mClientId;

    @JsonProperty("uri")
    private String mUri;

    /**
     * Typed as Object so Jackson keeps whatever JSON shape arrives (map, list, string or number)
     * and it can be written back unchanged.
     */
    @JsonProperty("manifest")
    private Object mManifest;

    @JsonProperty("resources")
    private List<Resource> mResources;

    /**
     * Fixed by the class, never read from the JSON.
     */
    @Override
    public PackageManagerDirective getDirectiveType() {
        return PackageManagerDirective.INSTALL_PACKAGE;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUri() {
        return mUri;
    }

    public Object getManifest() {
        return mManifest;
    }

    /**
     * Null when the directive has no resources field.
     */
    public List<Resource> getResources() {
        return mResources;
    }
}
