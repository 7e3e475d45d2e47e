/*
 * Runs each started intent on a worker thread, unwraps a nested intent from the "received_intent"
 * extra, parses it into a Directive and keeps it only if its namespace matches. Kept directives
 * are serialized as a JSON object with a header holding name and namespace plus the parsed
 * payload. The payload then goes to the data store service over a one-way binder transaction. The
 * binder is obtained by connecting through DataStoreClient and blocking on a latch until
 * DataStoreConnection stores it. The binder and latch are shared between the worker thread and
 * that callback.
 */
package com.amazon.datastore.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import directive.Directive;
import directive.DirectiveParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.DataStoreSyncStub;

import notification.NotificationFactory;

import client.ConnectionCallback;
import client.DataStoreClient;
import client.ServiceListener;

/**
 * Handles incoming directives and sends the payload to the DataStore Service to handle.
 */
public class SyncAgentService extends IntentService {
    private static final String LOG_TAG = SyncAgentService.class.getName();
    /**
     * A single callback instance is reused for every connect attempt; it writes the binder field
     * and counts down whichever latch is current.
     */
    private final DataStoreConnection connection = new DataStoreConnection();
    /**
     * Cached across intents, so once a connection succeeds later directives skip connecting; only
     * the connection callback assigns it.
     */
    private IBinder binder;
    /**
     * Volatile because forwardToDataStore replaces it before each connect and the callback must
     * count down that same new instance.
     */
    private volatile CountDownLatch bindLatch = new CountDownLatch(/* count= */ 1);

    private final DataStoreClient dataStoreClient = new DataStoreClient.Builder()
                                                        .setServiceListener(new ServiceListener())
                                                        .build();

    public SyncAgentService() {
        super(SyncAgentService.class.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started with intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "onHandleIntent");

        // From Android O the service is put in the foreground before any work is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1099,
                    createNotificationBuilder(getApplicationContext()).build());
            Log.d(LOG_TAG, "Started foreground notification");
        }

        Intent receivedIntent;

        // Without extras nothing is parsed; a missing nested intent is still passed on and
        // rejected by extractDirective.
        if (intent.getExtras() != null) {
            receivedIntent = intent.getExtras().getParcelable("received_intent");
            Directive directive = extractDirective(receivedIntent);

            if (directive == null) {
                Log.w(LOG_TAG, "No directive, ignore");
            } else {
                forwardToDataStore(directive, getApplicationContext());
            }
        } else {
            Log.w(LOG_TAG, "Intent extras are missing");
        }
    }

    NotificationFactory createNotificationBuilder(Context context) {
        return new NotificationFactory(context);
    }

    /**
     * Example: name "Put", namespace "N", payload "{\"k\":1}" yields
     * {"header":{"name":"Put","namespace":"N"},"payload":{"k":1}}. A payload that is not a JSON
     * object throws JsonSyntaxException, which forwardToDataStore catches.
     */
    String serializeDirective(Directive directive) {
        Log.d(LOG_TAG, "Original payload before serializing: " + directive.getPayload());
        Gson gson = new GsonBuilder().create();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("header", buildHeader(directive));
        jsonObject.add("payload", extractPayload(directive, gson));

        return gson.toJson(jsonObject);
    }

    Directive parseDirective(Intent intent) {
        return DirectiveParser.parse(intent);
    }

    Directive extractDirective(Intent intent) {
        if (intent == null) {
            Log.e(LOG_TAG, "Received null intent");
            return null;
        }

        Log.d(LOG_TAG, "Parsing directive with SIM Directive API");
        Directive parsedDirective = parseDirective(intent);

        if (isValidDirective(parsedDirective)) {
            return parsedDirective;
        }

        return null;
    }

    boolean isValidDirective(Directive directive) {
        if (directive == null) {
            Log.w(LOG_TAG, "Parsed directive is null");
            return false;
        }

        // The constant is the receiver, so a null namespace gives false instead of throwing.
        if (!"Alexa.DataStore".equals(directive.getNamespace())) {
            Log.w(LOG_TAG, "Unknown namespace " + directive.getNamespace());
            return false;
        }

        return true;
    }

    void forwardToDataStore(Directive directive, Context context) {
        Log.i(LOG_TAG, "SDSLite handling directive");
        try {
            if (binder == null) {
                // A fresh latch for each connect attempt, so a retry after a failed or timed-out
                // connect waits for its own callback; the binder null check decides the outcome.
                bindLatch = new CountDownLatch(/* count= */ 1);
                dataStoreClient.connect("com.amazon.alexa.datastore.app", connection);
                // Fails if 4000 ms pass with no callback, or if onBindingFailed released the latch
                // without setting a binder.
                if (!bindLatch.await(4000L, TimeUnit.MILLISECONDS) || binder == null) {
                    Log.e(LOG_TAG, "SDSLite Failed to resolve binder handle, returning");
                    return;
                }
            }
            String serializedDirective = serializeDirective(directive);
            Log.d(LOG_TAG, "Serialized the directive Payload");

            // Sent as a strong binder so the receiving service holds a handle it can call back on.
            IInterface stub = new DataStoreSyncStub(context);

            Parcel msgData = Parcel.obtain();
            // Token, string, then binder: the receiver must read the parcel in this same order.
            msgData.writeInterfaceToken("com.amazon.alexa.datastore.syncagent");
            msgData.writeString(serializedDirective);
            msgData.writeStrongBinder(stub.asBinder());
            // One-way transaction, no reply expected
            try {
                binder.transact(2000, msgData, /* reply= */ null,
                        IBinder.FLAG_ONEWAY);
            } finally {
                // Recycling in finally returns the parcel to its pool even when transact throws.
                msgData.recycle();
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "SDSLite Interrupted while waiting for Binder handle, returning.", e);
            // Restores the interrupt flag that await cleared, so the worker thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "SDSLite received RemoteException", e);
        } catch (JsonSyntaxException e) {
            Log.e(LOG_TAG, "SDSLite directive payload is not a JSON object, returning", e);
        }
    }

    static JsonObject buildHeader(Directive directive) {
        JsonObject header = new JsonObject();
        header.addProperty("name", directive.getName());
        header.addProperty("namespace", directive.getNamespace());
        return header;
    }

    /**
     * The payload must be JSON object text; any other JSON type or malformed text throws
     * JsonSyntaxException.
     */
    static JsonObject extractPayload(Directive directive, Gson gson) {
        return gson.fromJson(directive.getPayload(), JsonObject.class);
    }

    /**
     * Connection callback from the dataStoreClient connection.
     */
    class DataStoreConnection extends ConnectionCallback {
        @Override
        public void onServiceConnected(String listenerId, IBinder binder) {
            // The binder is assigned before countDown, and countDown/await give happens-before, so
            // the waiting thread reads this value.
            SyncAgentService.this.binder = binder;
            SyncAgentService.this.bindLatch.countDown();
        }

        @Override
        public void onBindingFailed(String listenerId, String componentName) {
            Log.e(LOG_TAG, "SDSLite Failed to connect to DataStoreService name: " + componentName);
            // Releases the waiter early with the binder still null, so forwardToDataStore logs and
            // returns instead of waiting the full timeout.
            bindLatch.countDown();
        }
    }
}
