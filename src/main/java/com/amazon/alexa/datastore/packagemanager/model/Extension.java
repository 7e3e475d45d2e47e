/*
 * JSON-mapped extension entry with a uri and free-form settings; Jackson fills both fields, no
 * setters exist, and unknown keys are ignored.
 */
package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The {@link Extension} class represents an Extension uri.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Extension{

    @JsonProperty(value = "uri")
    private String mURI;

    @JsonProperty(value = "settings")
    private Object mSettings;

    public String getUri() {
        return mURI;
    }

    public Object getSettings() { return mSettings; }
}
