package com.amazon.alexa.datastore.callback;

/**
 * Notification which is invoked upon completion of a subscribe notification request.
 */
public interface NotificationListener {
    /**
     * Invoked when data change notification is received.
     * @param type    Event type: event type constant value
     * @param key       Namespace and key whose value has changed.
     * @param value old value contained by data key
     */
    void onNotification(int type, String key, Object value);

    /**
     * Called if the Data Store encounters a problem listening to data expiry notifications.
     *
     * @param errorCode    Error code.
     * @param errorMessage Error message.
     */
    void onFailure(int errorCode, String errorMessage);
}
