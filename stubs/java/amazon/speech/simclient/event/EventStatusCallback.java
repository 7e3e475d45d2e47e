// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.event;

/**
 * Told the outcome of one sent event.
 */
public interface EventStatusCallback {
    void onResult(EventResult result);
}
