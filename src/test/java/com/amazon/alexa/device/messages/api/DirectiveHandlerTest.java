/*
 * Checks how DirectiveHandler validates an Alexa.DataStore ExecuteCommands directive. An invalid
 * directive is refused through the error callback with a VALIDATION_ERROR that names its first bad
 * field. A valid one is applied to the store. handle passes a callback that keeps the error
 * payload, so null means the directive was accepted. store opens the app's data directory to check
 * what was written.
 */
package com.amazon.alexa.device.messages.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import amazon.speech.simclient.directive.Directive;

import android.content.Context;

import com.amazon.alexa.datastore.stubs.InMemoryStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectiveHandlerTest {
    /**
     * A key of 512 copies of 'k', refused only for its length.
     */
    private static final String LONG_KEY = new String(new char[512]).replace('\0', 'k');

    /** Handles a directive and returns the error payload that reached the callback, or null. */
    private static String handle(String payload) {
        // The callback runs only on failure, so the slot stays null for an accepted directive.
        final String[] failure = new String[1];
        DirectiveHandler.handle(new Directive("Alexa.DataStore", "ExecuteCommands", payload),
                RuntimeEnvironment.getApplication(), errorPayload -> failure[0] = errorPayload, null);
        return failure[0];
    }

    private static String payload(String region, String commands) {
        return "{\"region\":\"" + region + "\",\"clientId\":\"c1\",\"commands\":" + commands + "}";
    }

    private static String error(String region, String clientId, String type, String message) {
        return "{\"region\":\"" + region + "\",\"clientId\":\"" + clientId + "\",\"type\":\"" + type
                + "\",\"message\":\"" + message + "\"}";
    }

    private static InMemoryStore store() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        return InMemoryStore.open(app.getApplicationInfo().dataDir, null);
    }

    @Test
    public void invalidDirectiveIsRefusedNamingItsFirstBadField() throws Exception {
        // Each case holds the payload, the region expected in the error, and the field named in
        // its message. Reserved region names and namespaces starting with _ or sqlite_ are
        // refused. Missing parts are reported as commands, except a null type, which is reported
        // as type.
        final String[][] cases = {
                {"{\"clientId\":\"c1\",\"commands\":[]}", "", "region"},
                {"not json", "", "region"},
                {"{\"region\":\"r1\",\"clientId\":\"c1\"}", "r1", "commands"},
                {payload("InternalStorage", "[]"), "InternalStorage", "region"},
                {payload("table", "[]"), "table", "region"},
                {payload("r1", "{}"), "r1", "commands"},
                {payload("r1", "[\"PutNamespace\"]"), "r1", "commands"},
                {payload("r1", "[{\"namespace\":\"ns\"}]"), "r1", "commands"},
                {payload("r1", "[{\"type\":null}]"), "r1", "type"},
                {payload("r1", "[{\"type\":\"PutNamespace\"}]"), "r1", "commands"},
                {payload("r1", "[{\"type\":\"PutNamespace\",\"namespace\":\"_ns\"}]"), "r1", "namespace"},
                {payload("r1", "[{\"type\":\"RemoveNamespace\",\"namespace\":\"sqlite_ns\"}]"), "r1", "namespace"},
                {payload("r1", "[{\"type\":\"PutObject\",\"namespace\":\"ns\",\"value\":1}]"), "r1", "commands"},
                {payload("r1", "[{\"type\":\"RemoveObject\",\"namespace\":\"sqlite_ns\",\"key\":\"k\"}]"), "r1", "namespace"},
                {payload("r1", "[{\"type\":\"PutObject\",\"namespace\":\"ns\",\"key\":\"" + LONG_KEY + "\",\"value\":1}]"), "r1", "key"},
                // A bad command refuses the whole directive: the valid one before it is not applied.
                {payload("r1", "[{\"type\":\"PutNamespace\",\"namespace\":\"ns\"},"
                        + "{\"type\":\"RemoveObject\",\"namespace\":\"ns\",\"key\":\"a/b\"}]"), "r1", "key"},
        };
        for (String[] c : cases) {
            // When no region could be read, the error has an empty region and an empty clientId;
            // otherwise its clientId is c1.
            assertEquals(c[0], error(c[1], c[1].isEmpty() ? "" : "c1", "VALIDATION_ERROR",
                    "Invalid " + c[2] + " in the directive payload"), handle(c[0]));
        }
        // The store is read directly: r1 has no namespace ns after all the cases.
        assertFalse(store().hasNamespace("r1", "ns"));
    }

    @Test
    public void validDirectiveReachesTheNativeHandler() throws Exception {
        // Object commands allow a namespace that starts with "_", namespace commands don't.
        assertNull(handle(payload("r1", "[{\"type\":\"PutObject\",\"namespace\":\"_ns\",\"key\":\"k\",\"value\":true}]")));
        // The value true is stored as a Boolean and read back equal to it.
        assertEquals(true, store().get("r1", "_ns", "k"));
        // An empty list of commands is valid and changes nothing.
        assertNull(handle(payload("r2", "[]")));
        // A type that the Java side does not know is left to the native handler, whose failure
        // reaches the callback.
        assertEquals(error("r1", "c1", "InputError", "Invalid type in the directive payload"),
                handle(payload("r1", "[{\"type\":\"PutPolicy\"}]")));
    }
}
