/*
 * Validates incoming module-command JSON payloads and builds error replies for them, and also
 * sends events, hands out key providers and metric recorders. isPayloadValid parses the text once
 * with Gson, then checks region and the commands array, then each command. Only PutPolicyObject
 * commands go deeper, through content, policyBindings, namespace and optional keys. On the first
 * failure the helper appends that field's name to the caller's StringBuilder and returns false.
 * getErrorPayload parses the same payload again to copy region and clientId into a
 * VALIDATION_ERROR reply.
 */
package com.amazon.alexa.datastore.modules;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsRecorderFactory;
import com.amazon.alexa.datastore.client.utils.validation.ArgumentValidatorUtils;
import com.amazon.alexa.datastore.crypto.FileBackedKeyStore;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.crypto.KeyProviderUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DataRefreshUtilsHelper {

    private static final String TAG = DataRefreshUtilsHelper.class.getName();

    /**
     * The lookahead fails a name that starts with "sqlite_". Otherwise the pattern allows up to
     * 511 letters, digits, colons, underscores, dots or hyphens.
     */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("(?!sqlite_)[a-zA-Z0-9:_.-]{0,511}");

    private static final String MODULE_PAYLOAD = "ExecuteModuleCommand Payload";

    private static final String VALIDATION_ERROR = "VALIDATION_ERROR";

    private static final String PUT_POLICY_OBJECT = "PutPolicyObject";

    private static final String PAYLOAD_PARAM_REGION = "region";
    private static final String PAYLOAD_PARAM_TYPE = "type";
    private static final String PAYLOAD_PARAM_COMMANDS = "commands";
    private static final String PAYLOAD_PARAM_CONTENT = "content";
    private static final String PAYLOAD_PARAM_POLICY_BINDINGS = "policyBindings";
    private static final String PAYLOAD_PARAM_NAMESPACE = "namespace";
    private static final String PAYLOAD_PARAM_MESSAGE = "message";
    private static final String PAYLOAD_PARAM_KEYS = "keys";
    private static final String PAYLOAD_PARAM_CLIENT_ID = "clientId";

    private static final String PAYLOAD_PARAM_KEY = "key";

    /**
     * Builds a new event manager on each call, so no handler state carries over between sends.
     */
    public static void sendEventToCSM(final String payload, final Context context, final String eventName) {
        Log.i(TAG, "Sending Events to CSM with eventName: " + eventName);
        Log.d(TAG, "Payload: " + payload);

        final DataStoreModulesEventManager eventManager = DataStoreModulesEventManager.getDataStoreModulesEventManager(context);
        eventManager.handleEvent(eventName, payload);
    }

    @Deprecated
    public static FileBackedKeyStore getFileBackedKeyStore(Context context, String region) {
        return new FileBackedKeyStore(context, region);
    }

    /**
     * Synchronized on the class, so concurrent callers reach KeyProviderUtils one at a time.
     */
    public static synchronized KeyProvider getKeyProviderCallback(Context context) {
        return KeyProviderUtils.getKeyProviderCallback(context);
    }

    public static MetricRecorderCallback getMetricRecorderCallback(MetricsManager metricsManager) {
        return MetricsRecorderFactory.getMetricRecorderCallbackInstance(metricsManager);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Each failure appends one field
     * name and nothing is cleared, so pass an empty builder. For example,
     * {"region":r,"commands":[{"type":"PutPolicyObject","content":{}}]} with a valid r returns
     * false and leaves "policyBindings". An empty commands array passes.
     */
    public static boolean isPayloadValid(final String payload, final StringBuilder failedParam) {
        if (StringUtils.isBlank(payload)) {
            failedParam.append(MODULE_PAYLOAD);
            return false;
        }

        // Malformed JSON comes back as null here and is reported under the generic payload name,
        // like a missing field.
        final JsonObject json = getPayload(payload);
        if (json == null || !json.has(PAYLOAD_PARAM_REGION) || !json.has(PAYLOAD_PARAM_COMMANDS)) {
            failedParam.append(MODULE_PAYLOAD);
            return false;
        }

        // The region is validated before the commands type is checked, so a bad region is reported
        // even when commands is also wrong.
        final String region = json.get(PAYLOAD_PARAM_REGION).getAsString();
        final JsonElement commands = json.get(PAYLOAD_PARAM_COMMANDS);
        if (!ArgumentValidatorUtils.validateRegion(region)) {
            failedParam.append(PAYLOAD_PARAM_REGION);
            return false;
        }

        if (!(commands instanceof JsonArray)) {
            failedParam.append(PAYLOAD_PARAM_COMMANDS);
            return false;
        }

        return isCommandValid(commands.getAsJsonArray(), failedParam);
    }

    /**
     * Swallows JsonSyntaxException, so callers must treat null as "not parseable".
     */
    private static JsonObject getPayload(final String payload) {
        try {
            final Gson gson = new GsonBuilder().create();
            return gson.fromJson(payload, JsonObject.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * Each command needs a non-null type. Commands of any type other than PutPolicyObject pass
     * without further checks.
     */
    private static boolean isCommandValid(final JsonArray commands, final StringBuilder failedParam) {
        for (final JsonElement command : commands) {
            final JsonObject commandObject = command.getAsJsonObject();
            if (!commandObject.has(PAYLOAD_PARAM_TYPE) || commandObject.get(PAYLOAD_PARAM_TYPE) instanceof JsonNull) {
                failedParam.append(PAYLOAD_PARAM_TYPE);
                return false;
            }

            // The && means isContentValid runs only for PutPolicyObject. Its false result stops
            // the loop and leaves failedParam as that method set it.
            if (PUT_POLICY_OBJECT.equals(commandObject.get(PAYLOAD_PARAM_TYPE).getAsString())
                    && !isContentValid(commandObject, failedParam))
                return false;
        }
        return true;
    }

    private static boolean isContentValid(final JsonObject commandObject,  final StringBuilder failedParam) {
        if (!commandObject.has(PAYLOAD_PARAM_CONTENT)) {
            failedParam.append(PAYLOAD_PARAM_CONTENT);
            return false;
        }

        final JsonObject content = commandObject.get(PAYLOAD_PARAM_CONTENT).getAsJsonObject();
        if (!content.has(PAYLOAD_PARAM_POLICY_BINDINGS)) {
            failedParam.append(PAYLOAD_PARAM_POLICY_BINDINGS);
            return false;
        }

        final JsonObject policyBindings = content.get(PAYLOAD_PARAM_POLICY_BINDINGS).getAsJsonObject();
        // A policyBindings object without a namespace is reported as "policyBindings", not as
        // "namespace".
        if (policyBindings.has(PAYLOAD_PARAM_NAMESPACE))
            return isPolicyBindingsValid(policyBindings, failedParam);

        failedParam.append(PAYLOAD_PARAM_POLICY_BINDINGS);
        return false;
    }

    private static boolean isPolicyBindingsValid(final JsonObject policyBindings, final StringBuilder failedParam) {
        final String namespace = policyBindings.get(PAYLOAD_PARAM_NAMESPACE).getAsString();

        if (!ArgumentValidatorUtils.validateNamespace(namespace, NAMESPACE_PATTERN)) {
            failedParam.append(PAYLOAD_PARAM_NAMESPACE);
            return false;
        }

        // The keys field is optional; when it is absent, validation ends after the namespace
        // check.
        final JsonElement keys = policyBindings.get(PAYLOAD_PARAM_KEYS);
        if (keys != null) {
            for (final JsonElement key : keys.getAsJsonArray()) {
                // A JSON null entry is rejected before getAsString is reached. The failure name is
                // the singular "key".
                if (key instanceof JsonNull || !ArgumentValidatorUtils.validateKey(key.getAsString())) {
                    failedParam.append(PAYLOAD_PARAM_KEY);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Always returns an object with region, clientId, type and message. The message is the given
     * error and the type is always VALIDATION_ERROR.
     */
    public static JsonObject getErrorPayload(final String payload, final String error) {
        final JsonObject json = getPayload(payload);
        final JsonObject result = new JsonObject();

        // Both region and clientId must be present to be copied. If either is missing or the
        // payload does not parse, both are written as empty strings.
        if (json != null && json.has(PAYLOAD_PARAM_REGION) && json.has(PAYLOAD_PARAM_CLIENT_ID)) {
            result.addProperty(PAYLOAD_PARAM_REGION, json.get(PAYLOAD_PARAM_REGION).getAsString());
            result.addProperty(PAYLOAD_PARAM_CLIENT_ID, json.get(PAYLOAD_PARAM_CLIENT_ID).getAsString());
            result.addProperty(PAYLOAD_PARAM_TYPE, VALIDATION_ERROR);
            result.addProperty(PAYLOAD_PARAM_MESSAGE, error);
        } else {
            result.addProperty(PAYLOAD_PARAM_REGION, "");
            result.addProperty(PAYLOAD_PARAM_CLIENT_ID, "");
            result.addProperty(PAYLOAD_PARAM_TYPE, VALIDATION_ERROR);
            result.addProperty(PAYLOAD_PARAM_MESSAGE, error);
            Log.d(TAG, "Invalid directive, does not contain required fields.");
        }

        return result;
    }
}
