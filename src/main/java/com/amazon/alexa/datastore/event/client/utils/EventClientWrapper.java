package com.amazon.alexa.datastore.event.client.utils;

import amazon.speech.simclient.event.EventClient;
import amazon.speech.simclient.event.EventMetadata;
import amazon.speech.simclient.event.EventStatusCallback;

import android.content.Context;
import android.util.Log;

/**
 * This class will provide the {@link EventClient} functionality
 * associated with the Android context of this application.
 */
public class EventClientWrapper {
    private static final String TAG = EventClientWrapper.class.getSimpleName();
    private final Context mContext;
    private EventClient mEventClient;

    /**
     * @param context the Android context of this application.
     */
    public EventClientWrapper(Context context) {
        mContext = context;
        // May stay null when the event service is unavailable; getEventClient tries again on every
        // later call.
        mEventClient = getEventClient();
    }

    /**
     * Constructs this wrapper with the given {@link EventClient}
     * @param context the Android context of this application.
     * @param eventClient the event client to use
     */
    EventClientWrapper (Context context, EventClient eventClient) {
        mContext = context;
        mEventClient = eventClient;
    }

    /**
     * Gets an instance of {@link EventClient}, creating one if none is defined
     * @return instance of {@link EventClient}
     */
    public EventClient getEventClient() {
        // Creation is lazy and retried, so a service that becomes available later is picked up
        // without rebuilding the wrapper.
        if (mEventClient == null) {
            if (isEventServiceAvailable()) {
                mEventClient = new EventClient(mContext);
            }
        }
        return mEventClient;
    }

    /**
     * Checks event service availability
     * @return whether the event service is available
     */
    public boolean isEventServiceAvailable() {
        return EventClient.isEventServiceAvailable(mContext);
    }

    /**
     * Sends the event through the {@link EventClient}
     * @param eventMetadata the metadata of the event
     * @param payload the payload for the event
     * @param callback the callback for the event to send to the cloud
     */
    public void sendEvent(EventMetadata eventMetadata, String payload, EventStatusCallback callback) {
        EventClient eventClient = getEventClient();
        if (eventClient == null) {
            Log.e(TAG, "Event service is not available.");
            // The event is dropped without calling the callback, so a caller waiting on onResult
            // is never told.
            return;
        }
        eventClient.sendEvent(eventMetadata, payload, callback);
    }

}
