package com.amazon.alexa.datastore.service.client.callback;

/**
 * Callback of DataStoreServiceClient about the binding with the data store service.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is bound and its binder is available.
     */
    void onConnect();

    /**
     * Called when the connection with the service is lost.
     *
     * @param cause the reason
     */
    void onFailure(String cause);
}
