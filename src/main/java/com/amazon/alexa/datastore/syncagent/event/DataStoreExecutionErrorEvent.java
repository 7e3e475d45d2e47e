package com.amazon.alexa.datastore.syncagent.event;

import com.amazon.alexa.datastore.event.client.dto.EventPayload;
import com.amazon.alexa.datastore.event.client.dto.Header;

/**
 * ExecutionError event for data store
 */
public class DataStoreExecutionErrorEvent extends DataStoreEvent {
    public DataStoreExecutionErrorEvent(Header header, EventPayload payload) {
        super(header, payload);
    }

    /**
     * Returns type of the event
     * @return DataStoreEventType
     */
    @Override
    DataStoreEventType getDataStoreEventType() {
        // Fixed type, so the manager routes this event as an execution error.
        return DataStoreEventType.EXECUTION_ERROR_EVENT;
    }
}
