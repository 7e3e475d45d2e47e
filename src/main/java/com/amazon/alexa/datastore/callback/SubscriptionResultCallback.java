package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked upon completion of a subscription request.
 */

public interface SubscriptionResultCallback {

    /**
     * Invoked when the result is available.
     * @param subscriptionId ID assigned to the subscription. This ID can be used later by the caller for removing the subscription.
     * Invoked by the Data Simple Store.
     */
    void onSuccess(String subscriptionId);
    
    /**
     * Invoked if a problem is encountered in processing the request.
     * @param errorCode Error code.
     * @param errorMessage Error message
     */
    void onFailure(final int errorCode, final String errorMessage);
}
