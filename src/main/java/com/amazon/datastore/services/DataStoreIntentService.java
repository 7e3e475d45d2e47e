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

import connection.ConnectionConfig;
import connection.ServiceConnectionListener;
import connection.ServiceConnector;

import directive.Directive;
import directive.DirectiveParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import listener.DirectiveResponseListener;

import support.DirectiveListenerRegistry;
import support.NotificationHelper;

/**
 * Handles sync directives and package removals by relaying them over binder to the data store app,
 * one intent at a time on the worker thread.
 */
public class DataStoreIntentService extends IntentService {

    private static final String TAG = DataStoreIntentService.class.getName();

    private final ConnectionCallback connection = new ConnectionCallback();
    private IBinder binder;

    /**
     * A fresh latch is made for each connect attempt, so a retry after a failed or timed-out
     * connect waits for its own callback.
     */
    private volatile CountDownLatch bindLatch = new CountDownLatch(1);

    /**
     * Connector used to bind to the data store service.
     */
    private final ServiceConnector client = new ServiceConnector.Builder()
            .withConfig(new ConnectionConfig())
            .build();

    public DataStoreIntentService() {
        super(DataStoreIntentService.class.getName());
    }


    /**
     * Wait for SDSLite service provider to resolve binder interface.
     *
     * @return true if the binder was made available before the bind wait timeout was reached, false otherwise.
     */
    synchronized boolean awaitBinder() throws InterruptedException {
        // A binder from an earlier connection is reused; a connect is attempted only while none is
        // held.
        if (binder == null) {
            bindLatch = new CountDownLatch(1);
            client.connect("com.amazon.alexa.datastore.app", connection);
            // Either callback counts down, so a failed connection returns early with binder still
            // null; after 4000 ms with no callback the wait gives up.
            if (!bindLatch.await(4000L, TimeUnit.MILLISECONDS)
                    || binder == null) {
                Log.e(TAG, "SDSLite Failed to resolve binder handle, returning");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent appIntent) {
        Log.d(TAG, "onHandleIntent");

        //Foreground service for api level >= 26, on start onHandleIntent must promote service to foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must run before any work so the foreground start requested by both receivers is
            // honoured on API 26 and above.
            startForeground(1099, createNotificationHelper(getApplicationContext()).buildNotification());
            Log.d(TAG, "Started foreground notification");
        }

        if (appIntent != null) {
            // Categories are checked in this order, so an intent with both runs only the sync
            // path.
            if (appIntent.hasCategory("com.amazon.alexa.datastore.SYNC_AGENT_CATEGORY")) {
                handleSyncIntent(appIntent);
            } else if (appIntent.hasCategory("com.amazon.alexa.datastore.PACKAGE_REMOVED_CATEGORY")) {
                sendPackageRemoval(appIntent);
            } else {
                Log.w(TAG, "No supported intent category found.");
            }
        }
    }

    /**
     * Creates the helper that builds the foreground notification.
     *
     * @param context {@link Context} with which to build {@link NotificationHelper}.
     * @return a {@link NotificationHelper}
     */
    NotificationHelper createNotificationHelper(Context context) {
        return new NotificationHelper(context);
    }

    /**
     * Tells the data store service which package was removed.
     *
     * @param intent intent carrying the removed package name
     */
    void sendPackageRemoval(Intent intent) {

        try {
            if (!awaitBinder()) {
                return;
            }

            // The interface token must be written first; the receiving side is expected to read
            // the token, then the package name, in this order.
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.amazon.alexa.datastore.operations");
            data.writeString(intent.getStringExtra("removed_package_name"));
            //no reply expected here,
            try {
                binder.transact(2001, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "SDSLite Interrupted while waiting for Binder handle, returning.", e);
            // The interrupt flag is restored so the worker thread can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (RemoteException e) {
            Log.e(TAG, "SDSLite received RemoteException", e);

        }
    }

    /**
     * Handle intent received from alexa sync agent.
     *
     * @param intent intent wrapping the one received by the sync agent receiver
     */
    void handleSyncIntent(Intent intent) {
        if (intent.getExtras() != null) {
            // This is the original intent nested by SyncAgentReceiver; it may be null, and
            // parseSyncDirective handles that case.
            final Intent receivedIntent = intent.getExtras().getParcelable("received_intent");
            final Directive originalDirective = parseSyncDirective(receivedIntent);
            if (originalDirective == null) {
                Log.w(TAG, "No directive, ignore");
                return;
            }
            sendDirective(originalDirective, getApplicationContext());
        } else {
            Log.w(TAG, "Intent extras are missing");
        }
    }

    /**
     * Parses the directive from the intent and validates it.
     *
     * @param intent the received intent
     * @return the directive, or null if missing or invalid
     */
    Directive parseSyncDirective(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Received null intent");
            return null;
        }
        Log.d(TAG, "Parsing directive with SIM Directive API");
        final Directive parsedDirective = parseDirective(intent);
        if (!isValidDirective(parsedDirective)) {
            return null;
        }

        return parsedDirective;
    }

    /**
     * Checks that the directive is present and belongs to the data store namespace.
     *
     * @param directive a {@link Directive} to inspect
     * @return true if it passes inspection.
     */
    boolean isValidDirective(Directive directive) {
        if (directive == null) {
            Log.w(TAG, "Parsed directive is null");
            return false;
        }
        // Only directives in the "Alexa.DataStore" namespace are forwarded; a null namespace is
        // also rejected.
        if (!"Alexa.DataStore".equals(directive.getNamespace())) {
            Log.w(TAG, "Unknown namespace " + directive.getNamespace());
            return false;
        }
        return true;
    }

    /**
     * Serializes the directive and sends it to the data store service.
     *
     * @param originalDirective the directive to send
     * @param context           context used for the response listener
     */
    void sendDirective(Directive originalDirective, Context context) {
        Log.i(TAG, "SDSLite handling directive");

        try {
            if (!awaitBinder()) {
                return;
            }

            final String serializedDirective = serializeDirective(originalDirective);
            Log.d(TAG, "Serialized the directive Payload");
            final IInterface alexaListener = new DirectiveResponseListener(context);
            // ensure it's registered
            DirectiveListenerRegistry.register(context);

            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.amazon.alexa.datastore.operations");
            data.writeString(serializedDirective);
            // The listener goes out as a binder so the remote side can reply later; the call
            // itself is one-way and returns no reply.
            data.writeStrongBinder(alexaListener.asBinder());
            // Code 2000 carries directives and 2001 carries package removals, on the same
            // interface token.
            try {
                binder.transact(2000, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "SDSLite Interrupted while waiting for Binder handle, returning.", e);
            Thread.currentThread().interrupt();
        } catch (RemoteException e) {
            Log.e(TAG, "SDSLite received RemoteException", e);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "SDSLite directive payload is not a JSON object, returning", e);
        }
    }

    /**
     * Parses the directive carried by the intent.
     *
     * @param intent the received intent
     * @return a {@link Directive}
     */
    Directive parseDirective(Intent intent) {
        return DirectiveParser.parse(intent);
    }

    /**
     * Prepare a directive for consumption by SDSLite.
     *
     * @param directive the directive to serialize
     * @return a {@link String} containing the directive represented as a JSON
     */
    String serializeDirective(final Directive directive) {
        final String payloadStr = directive.getPayload();
        Log.d(TAG, "Original payload before serializing: " + payloadStr);

        final Gson gson = new GsonBuilder().create();

        // Convert header and add into a directive
        final JsonObject json = new JsonObject();
        json.add("header", buildHeader(directive));
        // The payload string is parsed back into a JSON object, so it nests as an object rather
        // than an escaped string.
        json.add("payload", buildPayload(directive, gson));

        return gson.toJson(json);
    }

    /**
     * @param directive The alexa directive
     * @return The header for the equivalent SDSLite directive
     */
    static JsonObject buildHeader(final Directive directive) {
        final JsonObject header = new JsonObject();
        header.addProperty("name", directive.getName());
        header.addProperty("namespace", directive.getNamespace());

        return header;
    }

    /**
     * @param directive Alexa directive
     * @return The payload of the equivalent SDSLite directive
     */
    static JsonObject buildPayload(final Directive directive,
                                          Gson gson) {
        String payloadStr = directive.getPayload();
        // Gson returns null for an empty payload string and throws JsonSyntaxException for
        // malformed JSON or JSON that is not an object; sendDirective catches it and sends nothing.
        return gson.fromJson(payloadStr, JsonObject.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handle binding of SDSLite service.
     */
    class ConnectionCallback extends ServiceConnectionListener {
        @Override
        public void onConnected(String name, IBinder binder) {
            // This runs on the connector's callback thread, while awaitBinder reads the field on
            // the worker thread after the latch is released.
            DataStoreIntentService.this.binder = binder;
            bindLatch.countDown();
        }

        @Override
        public void onConnectionFailed(String name, String error) {
            Log.e(TAG, "SDSLite Failed to connect to DataStoreService name: " + error);
            // Releases a waiting awaitBinder early so it fails at once instead of waiting out the
            // timeout.
            bindLatch.countDown();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
