package com.amazon.alexa.datastore.event.client.interfaces;

/**
 * Receives the outcome of DeviceContextUtil.addDeviceContext; exactly one of the two methods is
 * called for each reported result.
 */
public interface DeviceContextCallback {

    /**
     * Called when adding the device context succeeds.
     */
    void onSuccess();

    /**
     * Called when adding the device context fails.
     */
    void onFailure();
}
