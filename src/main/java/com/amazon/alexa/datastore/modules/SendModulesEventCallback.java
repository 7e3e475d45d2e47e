package com.amazon.alexa.datastore.modules;

/**
 * Implemented by the side that delivers module messages or errors for a region.
 */
public interface SendModulesEventCallback {

        /**
         * Send the corresponding error/message object to the corresponding scheduler.
         *
         * @param modulesEventPayload information to be passed back to the cloud scheduler.
         * @param region region of the event
         */
        void sendModulesEvent(String modulesEventPayload, String region);
}
