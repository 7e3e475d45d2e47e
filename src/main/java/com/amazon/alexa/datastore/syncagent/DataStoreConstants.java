package com.amazon.alexa.datastore.syncagent;

/**
 * Class for constants which are used in data store sync agent apk
 */
public class DataStoreConstants {

    /**
     * Constants used for Alexa event protocol integration for module error
     */
    public static final String NAMESPACE = "Alexa.DataStore";
    /**
     * Header name of the error event; sent with NAMESPACE, so both must match what the receiving
     * side expects.
     */
    public static final String EXECUTION_ERROR_EVENT_NAME = "ExecutionError";
    public static final String ERROR_TYPE = "error_type";
    public static final String ERROR_MESSAGE = "message";
    public static final String CONTENT = "content";
    public static final String FAILED_DIRECTIVE_TYPE = "failedDirectiveType";
    public static final String MODULE_DIRECTIVE_NAME = "ExecuteModuleCommands";

    /**
     * Constants used for intent and broadcast
     */
    public static final String MODULE_ACTION_PREFIX = "com.amazon.alexa.datastore.";
    /**
     * Extra key under which the module receives the raw directive payload string, unchanged from
     * the cloud.
     */
    public static final String MODULE_EXTRA = "executeModuleCommandPayload";
    public static final String MODULE_BROADCAST_PERMISSION = "com.amazon.alexa.datastore.SEND_TO_MODULE";
    /**
     * Class name of the receiver inside this same package; the broadcast is explicit, so renaming
     * that class breaks delivery.
     */
    public static final String MODULE_BR_CLASS_NAME = "com.amazon.alexa.datastore.app.ModuleBroadcastReciever";

    /**
     * Other constants
     */
    public static final int MODULE_TOKEN_LENGTH = 1;
    public static final String MODULE_DELIMITER = "://";
    public static final String PAYLOAD_MODULE_PARAM = "module";
    public static final String REGION = "region";
    public static final String CLIENT_ID = "clientId";


    // JSON schema validator error
    public static final String JSON_VALIDATION_ERROR_MSG = "Invalid directive, it does not have required data";
    /**
     * Error type paired with JSON_VALIDATION_ERROR_MSG when a directive lacks required data.
     */
    public static final String JSON_VALIDATION_ERROR = "VALIDATION_ERROR";
}
