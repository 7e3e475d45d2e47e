package com.amazon.alexa.datastore.event.client.handler;

import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.event.client.interfaces.IEvent;
import com.amazon.alexa.datastore.event.client.interfaces.IEventHeader;
import com.amazon.alexa.datastore.event.client.utils.EventScheduler;

/**
 * This class is used for posting an event from an {@link IEvent} instance.
 */
public class EventHandler {

    private static final String TAG = EventHandler.class.getSimpleName();

    private EventScheduler mEventScheduler;

    /**
     * Constructs this {@link EventHandler} using specified values.
     * @param context Android context
     */
    public EventHandler(Context context) {
        this(new EventScheduler((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE), context));
    }

    /**
     * Allows customizing event scheduler implementation
     * @param eventScheduler event scheduler
     */
    EventHandler(EventScheduler eventScheduler) {
        mEventScheduler = eventScheduler;
    }

    /**
     * Handles the specified {@link IEvent} by sending it to the Alexa cloud
     * @param event the representation of the event to be sent to the Alexa cloud
     */
    public void handleEvent(IEvent event) {
        // Each rejected event is only logged and dropped, so the caller never learns that nothing
        // was scheduled.
        if (event == null) {
            Log.e(TAG, "Cannot send null event.");
            return;
        }
        IEventHeader header = event.getHeader();
        if (header == null) {
            Log.e(TAG, "Header is null. Cannot send event.");
            return;
        }
        // An empty string is treated like null here, which is stricter than
        // EventUtils.buildEventMetadata, which checks only for null.
        if (header.getNamespace() == null || header.getNamespace().isEmpty()) {
            Log.e(TAG, "Header Namespace field is null. Cannot send event.");
            return;
        }
        if (header.getName() == null || header.getName().isEmpty()) {
            Log.e(TAG, "Header Name field is null. Cannot send event.");
            return;
        }
        Log.i(TAG, String.format("Scheduling event to be sent to the cloud: name: %s, namespace: %s", header.getName(), header.getNamespace()));
        // The message ID is not checked; a null ID still makes a usable job ID and key, because
        // string concatenation writes it as "null".
        mEventScheduler.scheduleEvent(event);
    }
}
