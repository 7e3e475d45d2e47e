package com.amazon.alexa.datastore.callback;

/**
 * Notification which is invoked upon completion of a subscribe notification request.
 */
public interface DataNotificationListener {
    /**
     * Invoked when data change notification is received.
     * @param notificationType notification type code of the event
     * @param region region associated with the notification
     * @param namespace name space associated with the notification
     * @param key data key associated with the notification
     * @param value value contained by data key
     */
    void onNotification(final int notificationType, String region, String namespace, String key, Object value);
    /**
     * Called if the Data Store encounters a problem listening to notifications.
     * @param errorCode Error code.
     * @param errorMessage Error message.
     */

    void onFailure(final int errorCode, final String errorMessage);
}
