/*
 * Tests the module command checks of DataRefreshUtilsHelper. isPayloadValid appends the name of
 * the field it refuses to a StringBuilder, and getErrorPayload builds a VALIDATION_ERROR payload.
 * Payloads are assembled from a region and an optional commands array, and each row of the table
 * pairs one payload with the name expected back.
 */
package com.amazon.alexa.datastore.modules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshUtilsHelperTest {

    /**
     * Passing null for commands leaves the key out entirely, and that payload is refused as a
     * whole, not by field.
     */
    private static String payload(String region, String commands) {
        return "{\"region\":\"" + region + "\",\"clientId\":\"c1\",\"module\":\"datastore://datarefresh\""
                + (commands == null ? "" : ",\"commands\":" + commands) + "}";
    }

    /**
     * Wraps the given content in a single PutPolicyObject command.
     */
    private static String policy(String content) {
        return "[{\"type\":\"PutPolicyObject\",\"content\":" + content + "}]";
    }

    /** The name that isPayloadValid gives to what it refuses; "" for a valid payload. */
    private static String refused(String payload) {
        final StringBuilder failed = new StringBuilder();
        final boolean valid = DataRefreshUtilsHelper.isPayloadValid(payload, failed);
        // The returned flag must agree with whether a name was written, so an empty result means
        // the payload was accepted.
        assertEquals(payload, valid, failed.length() == 0);
        return failed.toString();
    }

    @Test
    public void isPayloadValidNamesWhatItRefuses() {
        // Region "InternalStorage" is refused as region. Commands given as an object instead of an
        // array are refused as commands. A bindings object without a namespace, even one with keys
        // [], is refused as policyBindings. The namespace "sqlite_ns" and a null or spaced key are
        // refused by their own names.
        final String[][] cases = {
                {" ", "ExecuteModuleCommand Payload"},
                {"not json", "ExecuteModuleCommand Payload"},
                {payload("r1", null), "ExecuteModuleCommand Payload"},
                {payload("InternalStorage", "[]"), "region"},
                {payload("r1", "{}"), "commands"},
                {payload("r1", "[{}]"), "type"},
                {payload("r1", "[{\"type\":null}]"), "type"},
                {payload("r1", "[{\"type\":\"PutPolicyObject\"}]"), "content"},
                {payload("r1", policy("{}")), "policyBindings"},
                {payload("r1", policy("{\"policyBindings\":{\"keys\":[]}}")), "policyBindings"},
                {payload("r1", policy("{\"policyBindings\":{\"namespace\":\"sqlite_ns\"}}")), "namespace"},
                {payload("r1", policy("{\"policyBindings\":{\"namespace\":\"ns\",\"keys\":[\"k\",null]}}")), "key"},
                {payload("r1", policy("{\"policyBindings\":{\"namespace\":\"ns\",\"keys\":[\"a b\"]}}")), "key"},
                // Valid: keys are optional, "_" may start the namespace, other commands are left to the module.
                {payload("r1", policy("{\"policyBindings\":{\"namespace\":\"_ns\"}}")), ""},
                {payload("r1", "[{\"type\":\"DeletePolicyObject\"}]"), ""},
        };
        // The payload is the assertion message, so a failing row can be identified.
        for (String[] c : cases) {
            assertEquals(c[0], c[1], refused(c[0]));
        }
    }

    @Test
    public void errorPayloadTakesRegionAndClientIdOnlyTogether() {
        // With both region and clientId in the payload, the two are copied into the error payload
        // ahead of type and message.
        assertEquals("{\"region\":\"r1\",\"clientId\":\"c1\",\"type\":\"VALIDATION_ERROR\",\"message\":\"m\"}",
                DataRefreshUtilsHelper.getErrorPayload(payload("r1", null), "m").toString());
        final String empty = "{\"region\":\"\",\"clientId\":\"\",\"type\":\"VALIDATION_ERROR\",\"message\":\"m\"}";
        // A region without a clientId gives both as empty strings, the same result as invalid JSON
        // or null.
        assertEquals(empty, DataRefreshUtilsHelper.getErrorPayload("{\"region\":\"r1\"}", "m").toString());
        assertEquals(empty, DataRefreshUtilsHelper.getErrorPayload("not json", "m").toString());
        assertEquals(empty, DataRefreshUtilsHelper.getErrorPayload(null, "m").toString());
    }
}
