/*
 * Checks that DataStoreModuleHandler answers an ExecuteModuleCommands payload whose module has no
 * usable name with a single ExecutionError event and no broadcast. It also checks that payloads
 * without a clientId, or not in JSON, send nothing. Events are read by running the pending event
 * jobs and then inspecting what EventClient delivered.
 */
package com.amazon.alexa.datastore.syncagent.handler;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.newProcess;
import static com.amazon.alexa.datastore.AsAndroid.runEventJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.event.EventClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreModuleHandlerTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins with newProcess, so it starts from its own process state.
        newProcess();
    }

    private static String payload(String module) {
        // A null module leaves the field out; otherwise the field goes between clientId and
        // commands.
        return "{\"region\":\"r1\",\"clientId\":\"c1\"" + (module == null ? "" : ",\"module\":\"" + module + "\"")
                + ",\"commands\":[]}";
    }

    @Test
    public void moduleWithoutNameSendsExecutionErrorAndNoBroadcast() {
        // The expected error holds the region and clientId, VALIDATION_ERROR under error_type, a
        // message, and content as a JSON string naming the failed directive type.
        final String error = "{\"region\":\"r1\",\"clientId\":\"c1\",\"error_type\":\"VALIDATION_ERROR\","
                + "\"message\":\"Invalid directive, it does not have required data\","
                + "\"content\":\"{\\\"failedDirectiveType\\\":\\\"ExecuteModuleCommands\\\"}\"}";
        // A bare word, a scheme with nothing after ://, and a missing field each count as a module
        // with no name.
        for (String module : new String[] {"datarefresh", "datarefresh://", null}) {
            // Cleared each round, so index 0 is this round's event.
            EventClient.DELIVERED.clear();
            new DataStoreModuleHandler(app()).handleModuleDirective(payload(module));
            // Exactly one event per bad payload.
            assertEquals(module, 1, runEventJobs().size());
            assertEquals("Alexa.DataStore", EventClient.DELIVERED.get(0).first.mNamespace);
            assertEquals("ExecutionError", EventClient.DELIVERED.get(0).first.mName);
            assertEquals(module, error, EventClient.DELIVERED.get(0).second);
        }
        // Without a clientId, or without JSON, no error payload can be made and nothing is sent.
        EventClient.DELIVERED.clear();
        new DataStoreModuleHandler(app()).handleModuleDirective("{\"region\":\"r1\",\"module\":\"datarefresh\"}");
        new DataStoreModuleHandler(app()).handleModuleDirective("not json");
        assertTrue(runEventJobs().isEmpty());
        // No payload in this test, valid or not, caused a broadcast.
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }
}
