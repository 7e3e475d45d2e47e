// Stand-in for the platform speech client (amazon.speech.simclient; no registry serves it).
package amazon.speech.simclient.directive;

import android.content.Intent;

/**
 * Reads the directive that the platform puts into the intent it broadcasts.
 */
public final class DirectiveIntent {
    /** String extras under which the platform puts the directive's namespace, name and payload. */
    public static final String EXTRA_NAMESPACE = "namespace";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PAYLOAD = "payload";

    private DirectiveIntent() {}

    /**
     * @param intent intent broadcast by the platform
     * @return the directive it carries, or null if it carries none
     */
    public static Directive fromIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_NAME);
        return name == null ? null : new Directive(intent.getStringExtra(EXTRA_NAMESPACE), name,
                intent.getStringExtra(EXTRA_PAYLOAD));
    }
}
