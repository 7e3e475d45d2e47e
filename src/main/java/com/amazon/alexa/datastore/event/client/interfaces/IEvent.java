package com.amazon.alexa.datastore.event.client.interfaces;

/**
 * A simple DTO representing an Event, which is made up of a header and payload.
 * Each event holds a header holding the metdata information for an event
 * and a payload providing the actual information of the event
 */
public interface IEvent {

    /**
     * @return the header of the event
     */
    IEventHeader getHeader();

    /**
     * @return the payload of the event
     */
    IEventPayload getPayload();
}
