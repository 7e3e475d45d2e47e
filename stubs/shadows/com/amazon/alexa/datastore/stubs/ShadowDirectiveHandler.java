/*
 * Stands in for the native directive handler of the library amzn_sarasds_wrapper, which is not part
 * of this build: applies the commands of a directive that DirectiveHandler.handle has validated to
 * the shared InMemoryStore.
 */
package com.amazon.alexa.datastore.stubs;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError.ErrorCode;
import com.amazon.alexa.datastore.stubs.InMemoryStore.Failure;
import com.amazon.alexa.device.messages.api.CommandResultCallback;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazon.alexa.device.messages.api.DirectiveHandler", isInAndroidSdk = false)
public class ShadowDirectiveHandler {

    /**
     * Applies the commands in order: {"type":"PutNamespace"|"RemoveNamespace","namespace"},
     * {"type":"PutObject","namespace","key","value"} and {"type":"RemoveObject","namespace","key"}.
     * The first one that fails stops the rest and is reported through callback.onFailure.
     */
    @Implementation
    protected static void handle(String directive, String storagePath, KeyProvider keyProvider,
                                 CommandResultCallback callback, MetricRecorderCallback metricRecorderCallback) {
        final JsonObject payload = JsonParser.parseString(directive).getAsJsonObject().getAsJsonObject("payload");
        final String region = payload.get("region").getAsString();
        final String clientId = payload.has("clientId") ? payload.get("clientId").getAsString() : "";
        try {
            final InMemoryStore store = InMemoryStore.open(storagePath, keyProvider);
            for (JsonElement element : payload.getAsJsonArray("commands")) {
                final JsonObject command = element.getAsJsonObject();
                final String namespace = command.has("namespace") ? command.get("namespace").getAsString() : null;
                switch (command.get("type").getAsString()) {
                    case "PutNamespace":
                        store.createNamespace(region, namespace);
                        break;
                    case "RemoveNamespace":
                        store.removeNamespace(region, namespace);
                        break;
                    case "PutObject":
                        store.put(region, namespace, command.get("key").getAsString(), InMemoryStore.value(command.get("value")), 0);
                        break;
                    case "RemoveObject":
                        store.remove(region, namespace, command.get("key").getAsString());
                        break;
                    default:
                        throw new Failure(ErrorCode.InputError, "Invalid type in the directive payload");
                }
            }
        } catch (Failure failure) {
            final JsonObject error = new JsonObject();
            error.addProperty("region", region);
            error.addProperty("clientId", clientId);
            error.addProperty("type", new IPCDataStoreError(failure.code, null).getErrorCode().name());
            error.addProperty("message", failure.getMessage());
            callback.onFailure(error.toString());
        }
    }
}
