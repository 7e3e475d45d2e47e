/*
 * Turns an event name and a payload string into an Event and passes it to an EventHandler. Each
 * event gets a header with the fixed namespace, the given name and a fresh random request id. The
 * factory method builds a new manager with a new handler on each call, so nothing is shared
 * between callers.
 */
package com.amazon.alexa.datastore.modules;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.event.client.dto.Event;
import com.amazon.alexa.datastore.event.client.dto.EventPayload;
import com.amazon.alexa.datastore.event.client.dto.Header;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;

import java.util.UUID;

public class DataStoreModulesEventManager {

    private static final String TAG = DataStoreModulesEventManager.class.getSimpleName();

    private EventHandler mEventHandler;

    public DataStoreModulesEventManager(Context context) {
        this(context, new EventHandler(context));
    }

    /**
     * Takes the handler directly, so another EventHandler can be supplied in place of the default
     * one.
     */
    public DataStoreModulesEventManager(Context context, EventHandler eventHandler) {
        this.mEventHandler = eventHandler;
    }

    public static DataStoreModulesEventManager getDataStoreModulesEventManager(Context context) {
        return new DataStoreModulesEventManager(context);
    }

    public void handleEvent(final String eventName, final String payload) {
        Log.d(TAG, String.format("Preparing event with payload: %s", payload));

        // The event is fully built before the handler sees it; the payload string is wrapped
        // unchanged.
        final Event event = createEvent(eventName, payload);
        mEventHandler.handleEvent(event);
    }

    Event createEvent(final String eventName, final String payload) {
        Log.d(TAG, String.format("Creating event with payload: %s", payload));

        final Header eventHeader = getEventHeader(eventName);
        final EventPayload eventPayload = new EventPayload(payload);

        return new Event(eventHeader, eventPayload);
    }

    Header getEventHeader(final String eventName) {
        // A new random UUID per header, so two events with the same name and payload still get
        // different request ids.
        String requestId = UUID.randomUUID().toString();
        return new Header(DataStoreModulesConstant.EVENT_NAMESPACE, eventName, requestId);
    }
}
