// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.event;

/**
 * The outcome of sending an event.
 */
public enum EventResult {
    SUCCESS
}
