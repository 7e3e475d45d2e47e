package com.amazon.alexa.datastore.event.client.interfaces;

/**
 * Represents the meta data for an event.
 */
public interface IEventHeader {
    /**
     * @return str namespace
     */
    String getNamespace();

    /**
     * @return str name
     */
    String getName();

    /**
     * @return str message id
     */
    String getMessageId();
}
