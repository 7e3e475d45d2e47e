package com.amazon.alexa.datastore.event.client.dto;

import com.amazon.alexa.datastore.event.client.interfaces.IEventPayload;

/**
 * Implementation of {@link IEventPayload}
 * This class provides a data transfer object which represents event payload
 */
public class EventPayload implements IEventPayload {
    /**
     * May be null; the scheduler passes a null payload on unchanged.
     */
    private String mPayload;

    /**
     * Constructs this {@link EventPayload} using the specified value of payload
     * @param payload the payload for the event
     */
    public EventPayload(String payload) {
        // Stored as given, with no check for null or empty text.
        mPayload = payload;
    }

    /**
     * Constructor needed for JSON deserialization
     */
    public EventPayload() {}

    @Override
    public String getPayload() {
        return mPayload;
    }
}
