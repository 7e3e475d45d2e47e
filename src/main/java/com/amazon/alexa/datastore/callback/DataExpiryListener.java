package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked when the Data Store expiry notifications are received.
 */
public interface DataExpiryListener {
    /**
     * Invoked when data expiry event is received.
     * @param results List of data objects that expired.
     */
    void onDataExpired(final Object[] results);

    /**
     * Called if the Data Store encounters a problem listening to data expiry notifications.
     * @param errorCode Error code.
     * @param errorMessage Error message.
     */
    void onFailure(final int errorCode, final String errorMessage);
}
