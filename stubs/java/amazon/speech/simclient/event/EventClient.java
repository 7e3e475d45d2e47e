// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.event;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * It plays the platform's event service: it keeps each event that it is given in
 * {@link #DELIVERED}, in order, where a run can read it, and answers SUCCESS.
 */
public class EventClient {
    /** Every event delivered so far: its metadata (id, namespace, name) and its payload. */
    public static final List<Pair<EventMetadata, String>> DELIVERED =
            Collections.synchronizedList(new ArrayList<>());

    public EventClient(Context context) {}

    /** The stand-in service lives in this process, so it is there for any context. */
    public static boolean isEventServiceAvailable(Context context) {
        return context != null;
    }

    public void sendEvent(EventMetadata metadata, String payload, EventStatusCallback callback) {
        DELIVERED.add(new Pair<>(metadata, payload));
        callback.onResult(EventResult.SUCCESS);
    }
}
