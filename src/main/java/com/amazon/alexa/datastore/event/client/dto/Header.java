package com.amazon.alexa.datastore.event.client.dto;

import com.amazon.alexa.datastore.event.client.interfaces.IEventHeader;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Implementation of {@link IEventHeader}
 * This class provides a data transfer object which represents event header
 */
public class Header implements IEventHeader {
    /**
     * The JSON key names are fixed here, so renaming a field does not change the wire format.
     */
    @JsonProperty("namespace")
    private String mNamespace;
    @JsonProperty("name")
    private String mName;
    /**
     * The JSON key is "messageID", spelt with capital ID, unlike the Java field.
     */
    @JsonProperty("messageID")
    private String mMessageId;

    /**
     * Constructor
     */
    public Header() {

    }

    /**
     * Constructs this {@link Header} using the specified values
     * @param namespace the string representation of the event namespace
     * @param name the string representation of the event name
     * @param messageId the string representation of the events message ID
     */
    public Header(String namespace, String name, String messageId) {
        // No value is checked here; EventHandler later rejects a null or empty namespace or name,
        // while the message ID may stay null.
        mNamespace = namespace;
        mName = name;
        mMessageId = messageId;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * Sets the namespace property.
     * @param namespace event DataStore namespace
     */
    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Sets the name property.
     * @param name event name
     */
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Sets the messageId property.
     * @param messageId event messageId
     */
    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }
}
