package amazon.speech.simclient.event;

/**
 * Stand-in for the platform speech client's EventResult (amazon.speech.simclient, which no registry
 * serves): the outcome of sending an event.
 */
public enum EventResult {
    SUCCESS
}
