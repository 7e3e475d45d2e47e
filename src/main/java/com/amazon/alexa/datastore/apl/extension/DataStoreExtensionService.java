/*
 * Runs an extension service that takes lifecycle callbacks and JSON messages from connected
 * clients and hands each one to the native data-store runtime through
 * DataStoreExtensionNativeRuntimeWrapper. Every native call runs inside a
 * DataStoreExtensionAsyncTask. Most callbacks create a fresh metric event string from
 * mMetricsManager, pass it to the native call, sometimes add a latency, then publish it. onCreate
 * must run first, since it builds the JSON parser, key provider and metrics manager the other
 * methods use. Register messages also give the native side a SendMessageCallback, whose calls come
 * back into sendMessage.
 */
package com.amazon.alexa.datastore.apl.extension;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.alexa.android.extension.discovery.AbstractExtensionService;
import com.amazon.alexa.android.extension.discovery.ExtensionMultiplexService.ConnectionID;
import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsRecorderFactory;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.crypto.KeyProviderUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * DataStore APL extension service handling messages/callbacks from/to alexa client
 */
public class DataStoreExtensionService extends AbstractExtensionService {
    /**
     * Compared by exact equals in onClientFail; only this error text makes the service deregister
     * the client.
     */
    static final String CLIENT_NOT_FOUND_ERROR = "Client not found";
    /**
     * These five names are matched against the name field of Command messages in
     * recordCommandLatency to pick a latency key.
     */
    static final String GET_OBJECT_COMMAND_NAME = "GetObject";
    static final String PUT_OBJECT_COMMAND_NAME = "PutObject";
    static final String REMOVE_OBJECT_COMMAND_NAME = "RemoveObject";
    static final String WATCH_OBJECT_COMMAND_NAME = "WatchObject";
    static final String UNWATCH_OBJECT_COMMAND_NAME = "UnwatchObject";

    private static final String TAG = "DSExtensionService";
    /**
     * Values of the method field that processMessage acts on; any other value gets no native call
     * and no metric event.
     */
    private static final String MSG_METHOD_REGISTER = "Register";
    private static final String MSG_METHOD_COMMAND = "Command";
    private static final String MESSAGE_KEY_METHOD = "method";
    private static final String MESSAGE_KEY_NAME = "name";
    /**
     * Used with matches(), so the whole error text must fit: "data parcel size 2048 bytes"
     * matches, but the same text followed by more words does not.
     */
    private static final Pattern IPC_BINDER_FAILURE_ERROR_PATTERN = Pattern.compile("data parcel size \\d+ bytes");

    /**
     * Set in onCreate and read later from background tasks, so every callback depends on onCreate
     * having run.
     */
    private JsonParser mJsonParser;
    private MetricsManager mMetricsManager;
    private KeyProvider mKeyProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        mJsonParser = new JsonParser();
        // The key provider is created once and shared by every registration that follows.
        mKeyProvider = getKeyProvider();
        mMetricsManager = createMetricsManager(getApplicationContext());
        // init() runs once here, before any callback can create a metric event.
        mMetricsManager.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public String getName() {
        // The service name comes from the string resource and is also passed to the native runtime
        // at registration.
        return getString(R.string.uri);
    }

    @Override
    public void onConnect(ConnectionID connectionID, String msg) {
        Log.d(TAG, "onConnect() connectionID=" + connectionID.connectionID);
        // Only logs and delegates; native registration waits until a Register message arrives on
        // this connection.
        super.onConnect(connectionID, msg);
    }

    @Override
    public void onConnectionClosed(ConnectionID connectionID, String error) {
        Log.d(TAG, "onConnectionClosed() connectionID=" + connectionID.connectionID + ", message=" + error);
        super.onConnectionClosed(connectionID, error);
        final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
        // Deregistration runs asynchronously; the event is published after it, once the native
        // side has written to metricEvent.
        new DataStoreExtensionAsyncTask(() -> {
            getDataStoreExtensionNativeRuntime().deregisterConnection(connectionID.connectionID, metricEvent);
            mMetricsManager.publishEvent(metricEvent);
        }).execute();
    }

    @Override
    public void onConnectionFailure(ConnectionID connectionID, int error, String message) {
        Log.w(TAG, "onConnectionFailure() connectionID=" + connectionID.connectionID + ", message=" + message);
        // Handled like a normal close: the whole connection is deregistered natively, not a single
        // client.
        super.onConnectionFailure(connectionID, error, message);
        final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
        new DataStoreExtensionAsyncTask(() -> {
            getDataStoreExtensionNativeRuntime().deregisterConnection(connectionID.connectionID, metricEvent);
            mMetricsManager.publishEvent(metricEvent);
        }).execute();
    }

    @Override
    public void onFocusLost(ConnectionID connectionID, int clientID) {
        // Captured before logging and the super call. The recorded latency covers the time to
        // queue the task and the pause itself.
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "onFocusLost() connectionID=" + connectionID.connectionID + ", clientID=" + clientID);
        super.onFocusLost(connectionID, clientID);
        final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
        new DataStoreExtensionAsyncTask(() -> {
            getDataStoreExtensionNativeRuntime().onClientPaused(connectionID.connectionID, clientID, metricEvent);
            mMetricsManager.addLatency(metricEvent, MetricConstants.ON_CLIENT_PAUSED_LATENCY, startTime);
            mMetricsManager.publishEvent(metricEvent);
        }).execute();
    }

    @Override
    public void onFocusGained(ConnectionID connectionID, int clientID) {
        // Same timing scheme as onFocusLost, but recorded under the resumed-latency key after
        // onClientResumed returns.
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "onFocusGained() connectionID=" + connectionID.connectionID + ", clientID=" + clientID);
        super.onFocusGained(connectionID, clientID);
        final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
        new DataStoreExtensionAsyncTask(() -> {
            getDataStoreExtensionNativeRuntime().onClientResumed(connectionID.connectionID, clientID, metricEvent);
            mMetricsManager.addLatency(metricEvent, MetricConstants.ON_CLIENT_RESUMED_LATENCY, startTime);
            mMetricsManager.publishEvent(metricEvent);
        }).execute();
    }

    @Override
    public void onMessage(ConnectionID connectionID, int clientID, String message) {
        // Stamped on the calling thread before queueing, so registration and command latencies
        // include the wait for the background thread and the JSON parsing.
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "onMessage() connectionID=" + connectionID.connectionID + ", clientID=" + clientID + ", message=\"" + message + "\"");
        // Parsing and all native work run inside the task; onMessage itself only logs and queues.
        new DataStoreExtensionAsyncTask(() -> processMessage(connectionID, clientID, message, startTime)).execute();
    }

    /**
     * Runs on the background thread. It expects message to be a JSON object whose method field is
     * a string, and it handles only Register and Command.
     */
    void processMessage(ConnectionID connectionID, int clientID, String message, long startTime) {
        Log.d(TAG, String.format("Async processMessage started for clientID : %d with connectionID: %s", clientID, connectionID.connectionID));
        JsonObject jsonMessage = mJsonParser.parse(new StringReader(message)).getAsJsonObject();
        String messageMethod = jsonMessage.get(MESSAGE_KEY_METHOD).getAsString();
        Log.i(TAG, String.format("Message received from clientId : %d with connectionID: %s for method: %s", clientID, connectionID.connectionID, messageMethod));
        if (MSG_METHOD_REGISTER.equals(messageMethod)) {
            // dataDir is the app's private data directory path, given to the native runtime
            // together with the connection's PID.
            final String internalDir = getApplicationInfo().dataDir;
            final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
            getDataStoreExtensionNativeRuntime().registerClient(connectionID.connectionID, connectionID.connectionPID, clientID, getName(), message, internalDir, metricEvent, getSendMessageCallback(), mKeyProvider, getMetricRecorderCallback());
            // Uses the same metricEvent as registerClient, so both steps record into one event and
            // only that event is published.
            getDataStoreExtensionNativeRuntime().updateLiveDataBindings(connectionID.connectionID, clientID, metricEvent);
            // Registration passes the raw startTime from onMessage, whereas commands compute their
            // elapsed time themselves below.
            mMetricsManager.addLatency(metricEvent, MetricConstants.REGISTRATION_LATENCY, startTime);
            mMetricsManager.publishEvent(metricEvent);
        } else if (MSG_METHOD_COMMAND.equals(messageMethod)) {
            final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
            getDataStoreExtensionNativeRuntime().executeCommand(connectionID.connectionID, clientID, message, metricEvent);
            // Elapsed time is taken after executeCommand returns: startTime 1000 and a clock of
            // 1045 record 45 ms under the key for the message's name field, which Command messages
            // are expected to carry.
            recordCommandLatency(jsonMessage.get(MESSAGE_KEY_NAME).getAsString(), getSpentTime(startTime), metricEvent);
            mMetricsManager.publishEvent(metricEvent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The metrics manager's client is shut down only after the base class has finished its own
        // teardown.
        mMetricsManager.shutdownMinervaClient();
    }

    @Override
    public void onExit(ConnectionID connectionID, int clientID) {
        Log.d(TAG, "onExit() connectionID=" + connectionID.connectionID + ", clientID=" + clientID);
        super.onExit(connectionID, clientID);
        final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
        new DataStoreExtensionAsyncTask(() -> {
            // Deregisters one client of the connection, unlike onConnectionClosed, which
            // deregisters the whole connection.
            getDataStoreExtensionNativeRuntime().deregisterClient(connectionID.connectionID, clientID, metricEvent);
            mMetricsManager.publishEvent(metricEvent);
        }).execute();
    }

    @Override
    public void onClientFail(ConnectionID connectionID, int clientID, String error) {
        Log.w(TAG, "onClientFail() connectionID=" + connectionID.connectionID + ", clientID=" + clientID + ", error=\"" + error + "\"");
        super.onClientFail(connectionID, clientID, error);
        // Three outcomes: the exact not-found text deregisters the client, a parcel-size error is
        // recorded as a binder failure, and anything else is only logged.
        if (CLIENT_NOT_FOUND_ERROR.equals(error)) {
            Log.i(TAG, "De-Registering client for connectionID=" + connectionID.connectionID + ", clientID=" + clientID + " from onClientFail() due to error=\"" + error + "\"");
            final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
            new DataStoreExtensionAsyncTask(() -> {
                getDataStoreExtensionNativeRuntime().deregisterClient(connectionID.connectionID, clientID, metricEvent);
                mMetricsManager.publishEvent(metricEvent);
            }).execute();
        } else if (StringUtils.isNotEmpty(error) && IPC_BINDER_FAILURE_ERROR_PATTERN.matcher(error).matches()) {
            // Log.wtf flags the condition as severe; the client stays registered and only a binder
            // failure is recorded natively.
            Log.wtf(TAG, "onClientFail() called for connectionID=" + connectionID.connectionID + ", clientID=" + clientID + " due to error=\"" + error + "\"");
            final String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.APLExtension.name());
            new DataStoreExtensionAsyncTask(() -> {
                getDataStoreExtensionNativeRuntime().recordBinderFailure(connectionID.connectionID, clientID, metricEvent);
                mMetricsManager.publishEvent(metricEvent);
            }).execute();
        } else {
            // Any other error leaves native state untouched and produces no metric event.
            Log.w(TAG, "onClientFail() called for connectionID=" + connectionID.connectionID + ", clientID=" + clientID + " due to error=\"" + error + "\"");
        }
    }

    /**
     * Factory for the metrics manager, called once from onCreate with the application context.
     */
    MetricsManager createMetricsManager(Context applicationContext) {
        return new MetricsManager(applicationContext);
    }

    SendMessageCallback getSendMessageCallback() {
        // The native runtime passes the connection id and PID separately. The lambda rebuilds a
        // ConnectionID with the PID first and sends through this service's sendMessage.
        return (connectionID, connectionPID, clientID, message) -> {
            // The full message text is logged only at debug level, and the info line carries just
            // the ids.
            Log.d(TAG, "Sending Message for connectionID=" + connectionID + ", clientID=" + clientID + ", message=\"" + message + "\"");
            Log.i(TAG, String.format("Sending Message for connectionID: %s from clientID: %d ", connectionID, clientID));
            DataStoreExtensionService.this.sendMessage(new ConnectionID(connectionPID, connectionID), clientID, message);
        };
    }

    KeyProvider getKeyProvider() {
        // Called once from onCreate; the provider is bound to the application context.
        return KeyProviderUtils.getKeyProviderCallback(getApplicationContext());
    }

    MetricRecorderCallback getMetricRecorderCallback() {
        // Built from the shared mMetricsManager each time a client registers.
        return MetricsRecorderFactory.getMetricRecorderCallbackInstance(mMetricsManager);
    }

    DataStoreExtensionNativeRuntimeWrapper getDataStoreExtensionNativeRuntime() {
        // Returns a new wrapper on every call; the wrapper has no fields, so every instance
        // reaches the same static native methods.
        return new DataStoreExtensionNativeRuntimeWrapper();
    }

    /**
     * Maps the command name to a latency key and stores spentTime as a long. For example,
     * "PutObject" selects PUT_OBJECT_COMMAND_LATENCY, while an unrecognized name selects no key,
     * so nothing is added to the event.
     */
    void recordCommandLatency(final String commandName, final Long spentTime, final String metricEvent) {
        String metricConstant = "";
        if (GET_OBJECT_COMMAND_NAME.equals(commandName)) {
            metricConstant = MetricConstants.GET_OBJECT_COMMAND_LATENCY;
        } else if (PUT_OBJECT_COMMAND_NAME.equals(commandName)) {
            metricConstant = MetricConstants.PUT_OBJECT_COMMAND_LATENCY;
        } else if (REMOVE_OBJECT_COMMAND_NAME.equals(commandName)) {
            metricConstant = MetricConstants.REMOVE_OBJECT_COMMAND_LATENCY;
        } else if (WATCH_OBJECT_COMMAND_NAME.equals(commandName)) {
            metricConstant = MetricConstants.WATCH_OBJECT_COMMAND_LATENCY;
        } else if (UNWATCH_OBJECT_COMMAND_NAME.equals(commandName)) {
            metricConstant = MetricConstants.UNWATCH_OBJECT_COMMAND_LATENCY;
        }
        if (StringUtils.isNotEmpty(metricConstant)) {
            mMetricsManager.addLong(metricEvent, metricConstant, spentTime);
        }
    }

    private Long getSpentTime(final Long startTime) {
        // Milliseconds from startTime to now, boxed as a Long.
        return System.currentTimeMillis() - startTime;
    }
}
