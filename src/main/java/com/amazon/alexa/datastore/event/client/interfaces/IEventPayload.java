package com.amazon.alexa.datastore.event.client.interfaces;

/**
 * Represents the payload for an event.
 */
public interface IEventPayload {
    /**
     * Gets the payload
     * @return str payload
     */
    String getPayload();
}
