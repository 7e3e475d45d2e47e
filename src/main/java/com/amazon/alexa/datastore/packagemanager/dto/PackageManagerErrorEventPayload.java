/*
 * Body of an error event: the failing package's client id and URI plus an error type and message,
 * written by Jackson under clientId, uri, type and message.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * No NON_NULL rule here, so under Jackson's default inclusion a null field is still written as a
 * JSON null.
 */
public class PackageManagerErrorEventPayload {
    @JsonProperty("clientId")
    private String mClientId;

    @JsonProperty("uri")
    private String mUri;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("message")
    private String mMessage;

    /**
     * This is the only constructor, so every instance starts with all four values set by the
     * caller.
     */
    public PackageManagerErrorEventPayload(String clientId, String uri, String type, String message) {
        mClientId = clientId;
        mUri = uri;
        mType = type;
        mMessage = message;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
