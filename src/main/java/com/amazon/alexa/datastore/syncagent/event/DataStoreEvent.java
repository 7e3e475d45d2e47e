package com.amazon.alexa.datastore.syncagent.event;

import com.amazon.alexa.datastore.event.client.dto.Event;
import com.amazon.alexa.datastore.event.client.dto.EventPayload;
import com.amazon.alexa.datastore.event.client.dto.Header;

/**
 * Abstract class for representation of DataStore event
 */
public abstract class DataStoreEvent extends Event {

    /**
     * Subclasses only add a type tag; the header and payload are passed to Event unchanged.
     */
    public DataStoreEvent(Header header, EventPayload payload) {
        super(header, payload);
    }

    /**
     * Returns type of the event
     * @return DataStoreEventType
     */
    abstract DataStoreEventType getDataStoreEventType();
}
