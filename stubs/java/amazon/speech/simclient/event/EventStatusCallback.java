package amazon.speech.simclient.event;

/**
 * Stand-in for the platform speech client's EventStatusCallback (amazon.speech.simclient, which no
 * registry serves): told the outcome of one sent event.
 */
public interface EventStatusCallback {
    void onResult(EventResult result);
}
