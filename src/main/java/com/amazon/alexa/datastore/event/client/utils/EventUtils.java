package com.amazon.alexa.datastore.event.client.utils;

import amazon.speech.simclient.event.EventMetadata;

import android.os.PersistableBundle;
import android.util.Log;

/**
 * Contains common internal utility methods used by DataStore to send events to the cloud.
 */
public final class EventUtils {
    private static final String TAG = EventUtils.class.getName();
    private static final String EVENT_METADATA_FAILED = "Failed to create EventMetadata instance. ";

    private EventUtils() {
        // Empty Constructor
    }

    /**
     * Creates a bundle to be passed to the EventService.
     *
     * @param eventMetadata The metadata associated with this event.
     * @param payload       The payload of this event.
     * @return the bundle holding the event metadata and payload
     */
    public static PersistableBundle buildExtras(EventMetadata eventMetadata, String payload) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EventConstants.NAMESPACE, eventMetadata.mNamespace);
        extras.putString(EventConstants.NAME, eventMetadata.mName);
        extras.putString(EventConstants.ID, eventMetadata.mId);
        extras.putString(EventConstants.PAYLOAD, payload);
        return extras;
    }

    /**
     * Creates {@link EventMetadata}
     *
     * @param bundle the extras bundle of a job
     * @return the metadata, or null if namespace or name is missing
     */
    public static EventMetadata buildEventMetadata(PersistableBundle bundle) {
        // Only null is rejected here; an empty namespace or name passes through.
        if (bundle.getString(EventConstants.NAMESPACE) == null) {
            Log.e(TAG, EVENT_METADATA_FAILED + "Namespace field is null.");
            return null;
        }
        if (bundle.getString(EventConstants.NAME) == null) {
            Log.e(TAG, EVENT_METADATA_FAILED + "Name field is null.");
            return null;
        }
        // The ID may be missing and becomes null.
        return new EventMetadata(bundle.getString(EventConstants.ID, null),
                bundle.getString(EventConstants.NAMESPACE),bundle.getString(EventConstants.NAME));
    }

    /**
     * Generates an ID based upon an event's namespace, name, and ID.
     *
     * @param eventMetadata the associated metadata with this event.
     * @return integer of job id
     */
    public static int buildJobID(EventMetadata eventMetadata) {
        // The order is name, namespace, ID, unlike getKey. Different events can produce the same
        // hash and so replace each other's jobs.
        return (eventMetadata.mName + eventMetadata.mNamespace + eventMetadata.mId).hashCode();
    }

    /**
     * Returns the key value formed by concatenating namespace, name and id of an event metadata
     *
     * @param eventMetadata the metadata for the event
     * @return the key, or null if the metadata is null
     */
    public static String getKey(EventMetadata eventMetadata) {
        if (eventMetadata == null) {
            return null;
        }
        // The parts are joined without a separator, so for example "ab"+"c" and "a"+"bc" give the
        // same key.
        return eventMetadata.mNamespace + eventMetadata.mName + eventMetadata.mId;
    }
}
