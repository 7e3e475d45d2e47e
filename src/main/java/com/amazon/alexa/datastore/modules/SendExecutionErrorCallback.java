package com.amazon.alexa.datastore.modules;

/**
 * Implemented by the side that delivers execution errors for a named event.
 */
public interface SendExecutionErrorCallback {

        /**
         * Send the corresponding error object to the corresponding scheduler.
         *
         * @param unknownError unknown error JSON
         * @param eventName name of the event to send
         */
        void sendExecutionError(String unknownError, String eventName);
}
