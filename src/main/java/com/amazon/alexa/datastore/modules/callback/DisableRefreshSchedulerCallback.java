package com.amazon.alexa.datastore.modules.callback;

/**
 * Invoked with no arguments, so the decision itself lies with the implementer.
 */
public interface DisableRefreshSchedulerCallback {
    /**
     * This is a callback which will be called by Data Store to disable the refresh scheduler,
     * if the client wants to do so.
     */
    public void disableRefreshScheduler();
}
