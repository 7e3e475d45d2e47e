package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One file of a package, sent inline in an install directive: its path inside the package and
 * its content. The content is kept as a plain Object so any JSON value is written back as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

    /**
     * Null when the JSON has no path field.
     */
    @JsonProperty("path")
    private String mPath;

    /**
     * Holds any JSON value: object, array, string, number or null.
     */
    @JsonProperty("content")
    private Object mContent;

    public String getPath() {
        return mPath;
    }

    public Object getContent() {
        return mContent;
    }
}
