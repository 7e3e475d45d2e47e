package com.amazon.alexa.datastore.syncagent.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.alexa.datastore.syncagent.DataStoreConstants;
import com.amazon.alexa.datastore.syncagent.DataStoreEventManager;
import com.amazon.alexa.datastore.syncagent.event.DataStoreEventType;
import com.amazon.alexa.datastore.syncagent.util.DataStoreUtil;
import com.google.gson.JsonObject;

/**
 * This class handles directive to post messages to module.
 */
public class DataStoreModuleHandler {

    private final static String TAG = DataStoreModuleHandler.class.getName();

    private Context mContext;

    public DataStoreModuleHandler(Context context) {
        mContext = context;
    }


    /**
     * Method to handle directive of posting a message to module. The payload is sent to target module.
     * @param directivePayload directive payload from cloud
     */
    public void handleModuleDirective(String directivePayload) {

        DataStoreUtil dataStoreUtil = getDataStoreUtil();
        // A null result means the payload is not valid JSON; this is only logged, with no error
        // event.
        JsonObject payloadObject = dataStoreUtil.getValidJson(directivePayload);

        // Check for valid JSON
        if (payloadObject == null) {
            Log.e(TAG, "Can not send broadcast because payload is not in proper json format");
            return;
        }

        // A missing module key or a value without "://" both send an ExecutionError event carrying
        // the original payload.
        if (payloadObject.has(DataStoreConstants.PAYLOAD_MODULE_PARAM)) {
            String moduleName = getModuleNameFromPayload(payloadObject);
            if(moduleName == null) {
                Log.e(TAG, "Can not send broadcast because of invalid module name");
                JsonObject errorPayloadObject = dataStoreUtil.prepareErrorPayloadInJson(payloadObject);
                sendExecutionErrorEvent(errorPayloadObject);
            } else {
                sendBroadcastToModule(moduleName, directivePayload);
            }
        } else {
            Log.e(TAG, "Can not send broadcast because module payload does not contain module name");
            JsonObject errorPayloadObject = dataStoreUtil.prepareErrorPayloadInJson(payloadObject);
            sendExecutionErrorEvent(errorPayloadObject);
        }
    }

    /**
     * Parses payload json object to get module name which needs to be sent message
     * @param payloadObject validated json object from directive payload
     * @return module name if valid otherwise null
     */
    String getModuleNameFromPayload(JsonObject payloadObject) {

        // Parse payload to get module name
        String modulePath = payloadObject.get(DataStoreConstants.PAYLOAD_MODULE_PARAM).getAsString();
        String moduleAndToken[] = modulePath.split(DataStoreConstants.MODULE_DELIMITER);
        if(moduleAndToken.length > DataStoreConstants.MODULE_TOKEN_LENGTH) {
            return moduleAndToken[1];
        }

        return null;
    }

    /**
     * send broadcast intent to target module for execution of the payload
     * @param moduleName module name which shall receive broadcast
     * @param directivePayload payload to be passed as an intent for the module
     */
    void sendBroadcastToModule(String moduleName, String directivePayload) {
        // Send broadcast to module using intent
        String intentAction = DataStoreConstants.MODULE_ACTION_PREFIX + moduleName;

        // Prepare intent to send broadcast
        final Intent broadcastIntent = new Intent();

        // This flag is meant for activities and has no routing effect on a broadcast.
        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        broadcastIntent.setAction(intentAction);
        broadcastIntent.putExtra(DataStoreConstants.MODULE_EXTRA, directivePayload);
        ComponentName componentName = getComponentName();
        // The explicit component plus the permission limit delivery to the one receiver in this
        // package.
        broadcastIntent.setComponent(componentName);

        // Send intent as broadcast
        Log.i(TAG, "Sending broadcast for ComponentName:" + componentName.toString() + " and with intent action: " + intentAction);
        mContext.sendBroadcast(broadcastIntent, DataStoreConstants.MODULE_BROADCAST_PERMISSION);
    }

    /**
     * It creates component name of the module receiver. This component handles the received intent.
     * @return component name
     */
    ComponentName getComponentName() {
        // The package is this app's own, so the module receiver has to live in the same APK.
        return new ComponentName(mContext.getPackageName(), DataStoreConstants.MODULE_BR_CLASS_NAME);
    }

    /**
     * Returns instance of DataStoreEventManager.
     * @param context application context
     * @return DataStoreEventManager
     */
    DataStoreEventManager getDataStoreEventManager(Context context) {
        return new DataStoreEventManager(context);
    }

    /**
     * Send error event with the directive which caused error
     * @param directivePayloadObject directive which was failed to be executed
     */
    void sendExecutionErrorEvent(JsonObject directivePayloadObject) {

        if (directivePayloadObject == null) {
            return;
        }

        // Add failed directive type in content
        JsonObject contentObject = new JsonObject();
        contentObject.addProperty(DataStoreConstants.FAILED_DIRECTIVE_TYPE, DataStoreConstants.MODULE_DIRECTIVE_NAME);
        // content is added as a JSON string, not a nested object, and it overwrites any existing
        // content key in the payload.
        directivePayloadObject.addProperty(DataStoreConstants.CONTENT, contentObject.toString());
        String errorPayload = directivePayloadObject.toString();

        Log.d(TAG, "Sending execution error event with error: " + errorPayload);
        getDataStoreEventManager(mContext).handleEvent(DataStoreEventType.EXECUTION_ERROR_EVENT, errorPayload);
    }

    /**
     * Method to get DataStoreUtil object.
     * @return DataStoreUtil object
     */
    DataStoreUtil getDataStoreUtil() {
        return new DataStoreUtil();
    }
}
