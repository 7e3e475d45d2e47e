/*
 * Stands in for the extension runtime of the native library amzn_sarasds_wrapper, which is not part
 * of this build. It keeps the registered clients with their SendMessageCallback; commands read and
 * write the shared InMemoryStore and are answered through the callback, and a watched object sends a
 * change message to its client whenever the store changes it, unless the client is paused.
 *
 * Messages: a client registers with {"method":"Register","uri"} naming this extension; a command is
 * {"method":"Command","id","name","params":{"region","namespace","key"[,"value"]}}; replies are
 * {"method":"RegisterSuccess","uri"}, {"method":"RegisterFailure","message"},
 * {"method":"CommandSuccess","id"[,"result"]} and {"method":"CommandFailure","id","message"}; a change is
 * {"method":"Event","name":"ObjectChanged","params":{"region","namespace","key","value"}}.
 */
package com.amazon.alexa.datastore.stubs;

import com.amazon.alexa.datastore.apl.extension.SendMessageCallback;
import com.amazon.alexa.datastore.callback.DataNotificationListener;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError.ErrorCode;
import com.amazon.alexa.datastore.stubs.InMemoryStore.Failure;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each registered client under a "connectionId:clientId" key, with the InMemoryStore opened
 * for its data folder, and answers its commands through that client's SendMessageCallback.
 * WatchObject subscribes the client to added, updated and removed changes of one object, and each
 * change becomes an ObjectChanged message unless the client is paused. Resuming, or updating live
 * data bindings, resends the current value of every watched object. The metricEvent arguments are
 * not used here, except by recordBinderFailure.
 */
@Implements(className = "com.amazon.alexa.datastore.apl.extension.DataStoreExtensionNativeRuntimeClient",
        isInAndroidSdk = false)
public class ShadowDataStoreExtensionNativeRuntimeClient {
    private static final Gson GSON = new Gson();
    private static final int[] CHANGES = {InMemoryStore.ADDED, InMemoryStore.UPDATED, InMemoryStore.REMOVED};
    /** Registered clients by "connectionId:clientId". */
    private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();

    /** One registered client and the subscription ids of each object that it watches. */
    private static final class Client implements DataNotificationListener {
        final String mId;
        final int mConnectionId;
        final int mConnectionPID;
        final int mClientId;
        final InMemoryStore mStore;
        final SendMessageCallback mSendMessageCallback;
        final MetricRecorderCallback mMetricRecorderCallback;
        final Map<List<String>, List<String>> mWatches = new ConcurrentHashMap<>();
        volatile boolean mPaused;

        Client(int connectionId, int connectionPID, int clientId, InMemoryStore store,
               SendMessageCallback sendMessageCallback, MetricRecorderCallback metricRecorderCallback) {
            mId = id(connectionId, clientId);
            mConnectionId = connectionId;
            mConnectionPID = connectionPID;
            mClientId = clientId;
            mStore = store;
            mSendMessageCallback = sendMessageCallback;
            mMetricRecorderCallback = metricRecorderCallback;
        }

        void send(JsonObject message) {
            mSendMessageCallback.sendMessage(mConnectionId, mConnectionPID, mClientId, message.toString());
        }

        /** Sends the current value of each watched object. */
        void sendWatched() {
            for (List<String> object : mWatches.keySet()) {
                send(objectChanged(object.get(0), object.get(1), object.get(2),
                        mStore.find(object.get(0), object.get(1), object.get(2))));
            }
        }

        @Override
        public void onNotification(int type, String region, String namespace, String key, Object value) {
            if (!mPaused) {
                send(objectChanged(region, namespace, key, value));
            }
        }

        /**
         * Subscription failures are dropped in this stub, and no message reaches the client.
         */
        @Override
        public void onFailure(int errorCode, String errorMessage) {
        }
    }

    @Implementation
    protected static void registerClient(int connectionId, int connectionPID, int clientId, String name, String msg,
                                         String internalDir, String metricEvent, SendMessageCallback sendMessageCallback,
                                         KeyProvider keyProvider, MetricRecorderCallback metricRecorderCallback) {
        // Registering again under the same ids first drops the old client and its store
        // subscriptions.
        deregisterClient(connectionId, clientId, metricEvent);
        final JsonObject reply = new JsonObject();
        try {
            final JsonElement uri = JsonParser.parseString(msg).getAsJsonObject().get("uri");
            // The uri must be a JSON string equal to name, so a missing uri or a non-string uri
            // fails the registration.
            if (!new JsonPrimitive(name).equals(uri)) {
                throw new Failure(ErrorCode.InputError, "Unknown extension: " + uri);
            }
            final Client client = new Client(connectionId, connectionPID, clientId,
                    InMemoryStore.open(internalDir, keyProvider), sendMessageCallback, metricRecorderCallback);
            CLIENTS.put(client.mId, client);
            reply.addProperty("method", "RegisterSuccess");
            reply.addProperty("uri", name);
        } catch (Failure failure) {
            reply.addProperty("method", "RegisterFailure");
            reply.addProperty("message", failure.getMessage());
        }
        sendMessageCallback.sendMessage(connectionId, connectionPID, clientId, reply.toString());
    }

    @Implementation
    protected static void executeCommand(int connectionId, int clientId, String msg, String metricEvent) {
        // A command from a client that is not registered gets no reply at all.
        final Client client = CLIENTS.get(id(connectionId, clientId));
        if (client == null) {
            return;
        }
        final JsonObject command = JsonParser.parseString(msg).getAsJsonObject();
        final String name = command.get("name").getAsString();
        final JsonObject params = command.getAsJsonObject("params");
        final JsonObject reply = new JsonObject();
        reply.addProperty("method", "CommandSuccess");
        reply.add("id", command.get("id"));
        try {
            final String region = param(params, "region");
            final String namespace = param(params, "namespace");
            final String key = param(params, "key");
            switch (name) {
                case "GetObject":
                    reply.add("result", GSON.toJsonTree(client.mStore.get(region, namespace, key)));
                    break;
                case "PutObject":
                    client.mStore.put(region, namespace, key, InMemoryStore.value(params.get("value")), 0);
                    break;
                case "RemoveObject":
                    client.mStore.remove(region, namespace, key);
                    break;
                case "WatchObject":
                    final List<String> ids = new ArrayList<>();
                    for (int type : CHANGES) {
                        ids.add(client.mStore.subscribe(client.mId, region, namespace, key, type, client));
                    }
                    // A repeated WatchObject for the same object subscribes anew and then
                    // unsubscribes the earlier ids, so the object keeps a single set of three
                    // subscriptions.
                    unwatch(client, client.mWatches.put(Arrays.asList(region, namespace, key), ids));
                    break;
                case "UnwatchObject":
                    unwatch(client, client.mWatches.remove(Arrays.asList(region, namespace, key)));
                    break;
                default:
                    throw new Failure(ErrorCode.InputError, "Unknown command " + name);
            }
        } catch (Failure exception) {
            reply.addProperty("method", "CommandFailure");
            reply.addProperty("message", exception.getMessage());
        }
        client.send(reply);
    }

    @Implementation
    protected static void updateLiveDataBindings(int connectionId, int clientId, String metricEvent) {
        final Client client = CLIENTS.get(id(connectionId, clientId));
        if (client != null) {
            client.sendWatched();
        }
    }

    @Implementation
    protected static void deregisterConnection(int connectionId, String metricEvent) {
        for (Client client : CLIENTS.values()) {
            if (client.mConnectionId == connectionId) {
                deregisterClient(connectionId, client.mClientId, metricEvent);
            }
        }
    }

    @Implementation
    protected static void deregisterClient(int connectionId, int clientId, String metricEvent) {
        final Client client = CLIENTS.remove(id(connectionId, clientId));
        if (client != null) {
            client.mStore.removeSubscriptions(client.mId);
        }
    }

    @Implementation
    protected static void recordBinderFailure(int connectionId, int clientId, String metricEvent) {
        final Client client = CLIENTS.get(id(connectionId, clientId));
        if (client != null) {
            client.mMetricRecorderCallback.addLong(metricEvent, "DSE_BinderFailure_Count", 1);
        }
    }

    @Implementation
    protected static void onClientPaused(int connectionId, int clientId, String metricEvent) {
        final Client client = CLIENTS.get(id(connectionId, clientId));
        if (client != null) {
            client.mPaused = true;
        }
    }

    /** Resumes change messages and sends the value of each watched object, changed or not. */
    @Implementation
    protected static void onClientResumed(int connectionId, int clientId, String metricEvent) {
        final Client client = CLIENTS.get(id(connectionId, clientId));
        if (client != null) {
            client.mPaused = false;
            client.sendWatched();
        }
    }

    /** A client's id: "connectionId:clientId", its key here and its client id in the store. */
    private static String id(int connectionId, int clientId) {
        return connectionId + ":" + clientId;
    }

    /** A member of a command's params; the command fails without it. */
    private static String param(JsonObject params, String name) throws Failure {
        if (!params.has(name)) {
            throw new Failure(ErrorCode.InputError, "Missing " + name);
        }
        return params.get(name).getAsString();
    }

    private static void unwatch(Client client, List<String> subscriptionIds) {
        if (subscriptionIds != null) {
            for (String subscriptionId : subscriptionIds) {
                client.mStore.unsubscribe(subscriptionId);
            }
        }
    }

    private static JsonObject objectChanged(String region, String namespace, String key, Object value) {
        final JsonObject params = new JsonObject();
        params.addProperty("region", region);
        params.addProperty("namespace", namespace);
        params.addProperty("key", key);
        params.add("value", GSON.toJsonTree(value));
        final JsonObject event = new JsonObject();
        event.addProperty("method", "Event");
        event.addProperty("name", "ObjectChanged");
        event.add("params", params);
        return event;
    }
}
