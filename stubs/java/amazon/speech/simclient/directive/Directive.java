// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.directive;

/**
 * One directive from the cloud, with its header namespace and name and its payload as JSON
 * text.
 */
public class Directive {
    public final String mNamespace;
    public final String mName;
    public final String mPayload;

    public Directive(String namespace, String name, String payload) {
        mNamespace = namespace;
        mName = name;
        mPayload = payload;
    }
}
