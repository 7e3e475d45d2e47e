package com.amazon.alexa.datastore.syncagent;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.event.client.dto.EventPayload;
import com.amazon.alexa.datastore.event.client.dto.Header;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.syncagent.event.DataStoreEventType;
import com.amazon.alexa.datastore.syncagent.event.DataStoreExecutionErrorEvent;

import java.util.UUID;

/**
 * This class takes care of events of data store apk
 */
public class DataStoreEventManager {

    private static final String TAG = DataStoreEventManager.class.getSimpleName();

    /**
     * Every error event goes through this handler; the context passed to the constructors is not
     * kept.
     */
    private EventHandler mEventHandler;

    /**
     * Constructor for EventManager. Creates an instance of EventHandler
     * @param context application context
     */
    public DataStoreEventManager(Context context) {
        this(context, new EventHandler(context));
    }

    /**
     * Constructor to inject the event handler
     * @param context application context
     * @param eventHandler handler for handling events
     */
    public DataStoreEventManager(Context context, EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Based on type of the event, specific event is created and event handler is called for it.
     * @param eventType type of the event to be handled
     * @param params parameters required to create message for the event
     */
    public void handleEvent(DataStoreEventType eventType, String params) {

        // EXECUTION_ERROR_EVENT is the only type handled; any other type is just logged. A null
        // eventType reaches toString below and throws.
        if (DataStoreEventType.EXECUTION_ERROR_EVENT.equals(eventType)) {
            handleExecutionErrorEvent(params);
            return;
        }

        Log.e(TAG, "Unsupported event type: " + eventType.toString());
    }

    /**
     * Creates error event in accordance with Alexa Event Protocol and passes on to
     * EventHandler.
     * @param payload error payload
     */
    void handleExecutionErrorEvent(String payload) {
        Log.d(TAG, "Handling execution error event");
        // The event is built before sending, so each call gets a fresh header and message id.
        DataStoreExecutionErrorEvent dataStoreExecutionErrorEvent = getDataStoreExecutionErrorEvent(payload);

        // Call event handler to send the event
        mEventHandler.handleEvent(dataStoreExecutionErrorEvent);
    }

    /**
     * Creates ExecutionError event for dataStore alexa event protocol
     * @param payload payload to be sent in ExecutionError event
     * @return ExecutionError event object
     */
    DataStoreExecutionErrorEvent getDataStoreExecutionErrorEvent(String payload) {
        // The payload is logged in full at debug level, so it shows up in logcat.
        Log.d(TAG, String.format("Preparing error event with payload: %s", payload));

        Header executionErrorHeader = getEventHeader();

        // The payload string is wrapped as is; its JSON form is not checked here.
        EventPayload errorPayload = new EventPayload(payload);

        return new DataStoreExecutionErrorEvent(executionErrorHeader, errorPayload);
    }

    /**
     * Creates header for error event in accordance with Alexa Event Protocol
     * @return Header object for the event
     */
    Header getEventHeader() {
        // A random UUID per event keeps each message id unique, so resends of the same payload are
        // still separate messages.
        String messageId = UUID.randomUUID().toString();
        return new Header(DataStoreConstants.NAMESPACE, DataStoreConstants.EXECUTION_ERROR_EVENT_NAME, messageId);
    }
}
