/*
 * Holds a package's client id, package id and granted extensions as a Jackson-mapped object;
 * unknown JSON fields are skipped when reading.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Credentials {

    @JsonProperty("clientId")
    private String mClientId;
    @JsonProperty("packageId")
    private String mPackageId;
    @JsonProperty("grantedExtensions")
    private Object mGrantedExtensions;

    /**
     * No-argument constructor lets Jackson create the instance and then fill the annotated fields.
     */
    public Credentials() {
    }

    public Credentials(String clientId, String packageId, Object grantedExtensions) {
        mClientId = clientId;
        mPackageId = packageId;
        mGrantedExtensions = grantedExtensions;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public void setPackageId(String packageId) {
        mPackageId = packageId;
    }

    public Object getGrantedExtensions() {
        return mGrantedExtensions;
    }

    public void setGrantedExtensions(Object grantedExtensions) {
        mGrantedExtensions = grantedExtensions;
    }
}
