package com.amazon.alexa.datastore.callback;

/**
 * Notification which is invoked upon completion of a subscribe notification request.
 */
public interface DataNotificationListener {
    /**
     * Invoked when data change notification is received.
     * @param notificationId subscription id associated with the notification event
     * @param nameSpace name space associated with the notification
     * @param key data key associated with the notification
     * @param eventType event type associated with the notification
     * @param oldValue old value contained by data key
     */
    void onNotification(final int notificationId, String nameSpace, String key, String eventType, Object oldValue);
    /**
     * Called if the Data Store encounters a problem listening to notifications.
     * @param errorCode Error code.
     * @param errorMessage Error message.
     */

    void onFailure(final int errorCode, final String errorMessage);
}
