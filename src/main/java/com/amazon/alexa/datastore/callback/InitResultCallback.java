package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked upon completion of an initialization request.
 */
public interface InitResultCallback {

    /**
     * Invoked if initializing the Data Store was successful.
     * Invoked by the Data Simple Store.
     */
    void onSuccess();

    /**
     * Invoked if a problem is encountered in processing the request.
     * Invoked by the Data Simple Store.
     *
     * @param errorCode    Error Code: DataStoreErrorCodes
     * @param errorMessage error message string
     */
    void onFailure(int errorCode, String errorMessage);
}
