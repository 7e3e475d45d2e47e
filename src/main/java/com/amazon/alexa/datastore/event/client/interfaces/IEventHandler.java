package com.amazon.alexa.datastore.event.client.interfaces;

/**
 * The client will manage the scheduling and sending of the event to Alexa which is dispatched
 * via this interface.
 */
public interface IEventHandler {
    /**
     * Sends the specified event to the Alexa cloud
     * @param event The event to send.
     */
    void handleEvent(IEvent event);
}
