// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.event;

/**
 * The header of an event sent to the cloud.
 */
public class EventMetadata {
    public final String mId;
    public final String mNamespace;
    public final String mName;

    public EventMetadata(String id, String namespace, String name) {
        mId = id;
        mNamespace = namespace;
        mName = name;
    }
}
