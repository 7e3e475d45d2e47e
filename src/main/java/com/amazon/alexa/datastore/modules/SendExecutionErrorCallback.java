package com.amazon.alexa.datastore.modules;

/**
 * Implemented by the side that delivers execution errors for a region.
 */
public interface SendExecutionErrorCallback {

        /**
         * Send the corresponding error object to the corresponding scheduler.
         *
         * @param executionErrorPayload execution error JSON
         * @param region region of the event to send
         */
        void sendExecutionError(String executionErrorPayload, String region);
}
