package com.amazon.alexa.datastore.event.client.dto;

import com.amazon.alexa.datastore.event.client.interfaces.IEvent;

/**
 * Implementation of {@link IEvent}
 * This class provides a data transfer object which represents an event
 */
public class Event implements IEvent {
    /**
     * Both fields stay null when built by the no-argument constructor, so callers must be ready
     * for a null header or payload.
     */
    private Header mHeader;
    private EventPayload mPayload;

    /**
     * Constructs this {@link Event} using specified values.
     * @param header the {@link Header} instance holding the metadata information for the event
     * @param payload the payload for the event
     */
    public Event(Header header, EventPayload payload) {
        mHeader = header;
        mPayload = payload;
    }

    /**
     * Constructor needed for JSON deserialization
     */
    public Event() {}

    /**
     * The return type narrows the interface's IEventHeader to the concrete Header.
     */
    @Override
    public Header getHeader() {
        return mHeader;
    }

    @Override
    public EventPayload getPayload() {
        return mPayload;
    }
}
