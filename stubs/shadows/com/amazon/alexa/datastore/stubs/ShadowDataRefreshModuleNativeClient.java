/*
 * Stands in for the data refresh module of the library amzn_sarasds_wrapper, which is not part of
 * this build. A refresh policy is kept in the shared InMemoryStore by the namespace that it binds,
 * as {"region","clientId","module","content":{"policyBindings":{"namespace","keys"}}}; that text is
 * also the payload of the module event that asks the cloud to refresh the namespace.
 */
package com.amazon.alexa.datastore.stubs;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.modules.DataRefreshUtilsHelper;
import com.amazon.alexa.datastore.modules.SendExecutionErrorCallback;
import com.amazon.alexa.datastore.modules.SendModulesEventCallback;
import com.amazon.alexa.datastore.modules.callback.DisableRefreshSchedulerCallback;
import com.amazon.alexa.datastore.modules.callback.InsertRefreshPolicyCallback;
import com.amazon.alexa.datastore.stubs.InMemoryStore.Failure;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazon.alexa.datastore.modules.DataRefreshModuleNativeClient", isInAndroidSdk = false)
public class ShadowDataRefreshModuleNativeClient {

    /**
     * Stores the policy of each PutPolicyObject command of an ExecuteModuleCommands payload that
     * DataRefreshUtilsHelper.isPayloadValid accepted; any other command is reported as an error.
     */
    @Implementation
    protected static void insertRefreshPolicy(String payload, String dataDir, KeyProvider keyProvider,
                                              InsertRefreshPolicyCallback callback,
                                              SendExecutionErrorCallback errorCallback,
                                              MetricRecorderCallback metricRecorderCallback) {
        final InMemoryStore store = store(dataDir, keyProvider);
        final JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
        final String region = json.get("region").getAsString();
        boolean stored = false;
        for (JsonElement element : json.getAsJsonArray("commands")) {
            final JsonObject command = element.getAsJsonObject();
            if (!"PutPolicyObject".equals(command.get("type").getAsString())) {
                errorCallback.sendExecutionError(DataRefreshUtilsHelper
                        .getErrorPayload(payload, "Invalid type in the directive payload").toString(), region);
                continue;
            }
            final JsonObject policy = new JsonObject();
            policy.addProperty("region", region);
            policy.add("clientId", json.get("clientId"));
            policy.add("module", json.get("module"));
            policy.add("content", command.get("content"));
            synchronized (store) {
                store.refreshPolicies.put(region + "/" + boundNamespace(policy), policy.toString());
            }
            stored = true;
        }
        callback.onSuccess(stored);
    }

    /**
     * Sends one module event per policy whose namespace is still in the store and drops the
     * others; with none left, asks to disable the refresh scheduler.
     */
    @Implementation
    protected static void sendRefreshModuleEvents(String dataDir, String parentMetricEventId, KeyProvider keyProvider,
                                                  SendModulesEventCallback modulesEventCallback,
                                                  MetricRecorderCallback metricRecorderCallback,
                                                  DisableRefreshSchedulerCallback disableCallback) {
        final InMemoryStore store = store(dataDir, keyProvider);
        boolean sent = false;
        final ArrayList<Map.Entry<String, String>> policies;
        synchronized (store) {
            policies = new ArrayList<>(store.refreshPolicies.entrySet());
        }
        for (Map.Entry<String, String> entry : policies) {
            final JsonObject policy = JsonParser.parseString(entry.getValue()).getAsJsonObject();
            final String region = policy.get("region").getAsString();
            if (store.hasNamespace(region, boundNamespace(policy))) {
                modulesEventCallback.sendModulesEvent(entry.getValue(), region);
                sent = true;
            } else {
                synchronized (store) {
                    store.refreshPolicies.remove(entry.getKey());
                }
            }
        }
        if (!sent) {
            disableCallback.disableRefreshScheduler();
        }
    }

    private static InMemoryStore store(String dataDir, KeyProvider keyProvider) {
        try {
            return InMemoryStore.open(dataDir, keyProvider);
        } catch (Failure failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String boundNamespace(JsonObject policy) {
        return policy.getAsJsonObject("content").getAsJsonObject("policyBindings").get("namespace").getAsString();
    }
}
