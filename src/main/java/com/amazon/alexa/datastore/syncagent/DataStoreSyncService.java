/*
 * Runs each start request on the IntentService worker thread. It unwraps the broadcast that
 * DataStoreSyncReceiver stored under RECEIVED_INTENT, parses it as a SIM directive, and keeps it
 * only if its namespace is Alexa.DataStore. ExecuteModuleCommands directives go as a raw payload
 * to DataStoreModuleHandler. Every other name goes to DirectiveHandler, along with a freshly
 * initialised MetricsManager and a callback that turns failures into ExecutionError events through
 * DataStoreEventManager. Each collaborator comes from a package-private factory method, which a
 * subclass can override.
 */
package com.amazon.alexa.datastore.syncagent;

import amazon.speech.simclient.directive.Directive;
import amazon.speech.simclient.directive.DirectiveIntent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsRecorderFactory;
import com.amazon.alexa.datastore.notification.ForegroundNotificationUtils;
import com.amazon.alexa.datastore.syncagent.event.DataStoreEventType;
import com.amazon.alexa.datastore.syncagent.handler.DataStoreModuleHandler;
import com.amazon.alexa.device.messages.api.CommandResultCallback;
import com.amazon.alexa.device.messages.api.DirectiveHandler;

public class DataStoreSyncService extends IntentService {

    private static final String TAG = DataStoreSyncService.class.getName();

    /**
     * Starts a worker thread to process the directive received from broadcast intent.
     */
    public DataStoreSyncService() {
        // The name given to super is used to name the worker thread that IntentService creates for
        // onHandleIntent.
        super(DataStoreSyncService.class.getName());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Called on the worker thread and starts handling of the Directive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // Start foreground notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the receiver starts this service with startForegroundService, which
            // requires startForeground to be called soon after. Doing it before any parsing also
            // covers the early-return paths below.
            ForegroundNotificationUtils notificationUtils =
                    getForegroundNotificationUtils(getApplicationContext());
            startForeground(ForegroundNotificationUtils.FG_NOTIFICATION_ID,
                    notificationUtils.buildForegroundNotification());
            Log.i(TAG, "Started foreground notification");
        }

        // The extras hold the original broadcast that DataStoreSyncReceiver.startService wrapped.
        // A missing bundle is only logged and no event is sent.
        if (intent.getExtras() != null) {
            Intent receivedIntent = intent.getExtras()
                    .getParcelable(DataStoreSyncReceiver.RECEIVED_INTENT);

            // Parse directive from Sim directive intent
            Directive directive = parseDirective(receivedIntent);
            // A null here covers three cases: a null wrapped intent, a failed parse and a foreign
            // namespace. None of them produces an error event.
            if (directive == null) {
                Log.w(TAG, "No directive, ignore");
                return;
            }

            handleDataStoreDirective(directive, getApplicationContext());
        } else {
            Log.w(TAG, "Intent extras are missing");
        }
    }

    Directive parseDirective(Intent intent) {

        if(intent == null) {
            Log.e(TAG, "Received null intent");
            return null;
        }

        // Attempt to parse Sim format directive
        Log.d(TAG, "Parse Directive with DirectiveParser and SimDirective");
        Directive directive = getSimDirectiveFromIntent(intent);

        if (isDirectiveValid(directive)) {
            return directive;
        }

        // Reaching here means the parsed directive was null or belonged to another namespace, and
        // null tells onHandleIntent to stop.
        Log.d(TAG, "DirectiveParser failed. Attempt with DirectiveIntentParser.");
        return null;
    }

    /**
     * The namespace check is exact and case-sensitive: "Alexa.DataStore" passes and
     * "alexa.datastore" fails. Calling equals on the constant makes a null mNamespace give false
     * instead of throwing.
     */
    boolean isDirectiveValid(Directive directive) {
        boolean isValid = false;

        if (directive == null) {
            Log.w(TAG, "Parsed directive is null");
        } else if (!DataStoreConstants.NAMESPACE.equals(directive.mNamespace)) {
            Log.w(TAG, "Unknown namespace " + directive.mNamespace);
        } else {
            isValid = true;
        }

        return isValid;
    }

    void handleDataStoreDirective(Directive directive, Context context) {
        String directiveName = getName(directive);
        Log.i(TAG, "Received directive : " + directiveName);

        // Handle module directive with other than DirectiveHandler
        if (DataStoreConstants.MODULE_DIRECTIVE_NAME.equals(directiveName)) {
            // Module commands bypass DirectiveHandler. The payload string is passed unchanged, and
            // DataStoreModuleHandler either broadcasts it to a module or reports the
            // ExecutionError itself. No metrics manager or command callback is set up on this
            // path.
            DataStoreModuleHandler dataStoreModuleHandler = getDataStoreModuleHandler(context);
            dataStoreModuleHandler.handleModuleDirective(directive.mPayload);
        } else {
            handleDirective(directive, context);
        }
    }

    /**
     * Passes a parsed directive to DirectiveHandler
     * @param directive directive
     */
    void handleDirective(Directive directive, Context context) {
        // A new MetricsManager is created per directive, and init runs before it is wrapped in the
        // metric recorder callback and handed to DirectiveHandler.
        MetricsManager metricsManager = getMetricManager(context);
        metricsManager.init();
        DirectiveHandler.handle(directive, context,
                getCommandResultCallback(context),
                getMetricRecorderCallback(metricsManager));
    }

    Directive getSimDirectiveFromIntent(Intent intent) {
        return DirectiveIntent.fromIntent(intent);
    }

    CommandResultCallback getCommandResultCallback(Context context) {
        // Only onFailure is overridden. The anonymous class captures context, and each failure
        // builds a new DataStoreEventManager that forwards the error payload unchanged in an
        // ExecutionError event with a new random message id.
        return new CommandResultCallback() {
            @Override
            public void onFailure(String errorPayload) {
                Log.e(TAG, "Error while executing command");
                Log.d(TAG, "Payload: " + errorPayload);
                // Create error event using EventManager if command is failed to execute
                DataStoreEventManager eventManager = getDataStoreEventManager(context);
                eventManager.handleEvent(DataStoreEventType.EXECUTION_ERROR_EVENT, errorPayload);
            }
        };
    }

    MetricRecorderCallback getMetricRecorderCallback(MetricsManager metricManager) {
        return MetricsRecorderFactory.getMetricRecorderCallbackInstance(metricManager);
    }

    DataStoreModuleHandler getDataStoreModuleHandler(Context context) {
        return new DataStoreModuleHandler(context);
    }

    DataStoreEventManager getDataStoreEventManager(Context context) {
        return new DataStoreEventManager(context);
    }

    MetricsManager getMetricManager(Context context) {
        return new MetricsManager(context);
    }

    ForegroundNotificationUtils getForegroundNotificationUtils(Context context) {
        return new ForegroundNotificationUtils(context);
    }

    String getName(Directive directive) {
        // The name is read straight from the mName field. A null name fails the
        // ExecuteModuleCommands check and is routed to handleDirective.
        return directive.mName;
    }


    /**
     * Used to disallow binding.
     *
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
