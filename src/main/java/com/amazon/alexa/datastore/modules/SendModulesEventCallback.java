package com.amazon.alexa.datastore.modules;

/**
 * Implemented by the side that delivers module messages or errors for a named event.
 */
public interface SendModulesEventCallback {

        /**
         * Send the corresponding error/message object to the corresponding scheduler.
         *
         * @param message information to be passed back to the cloud scheduler.
         * @param eventName message event
         */
        void sendModulesEvent(String message, String eventName);
}
