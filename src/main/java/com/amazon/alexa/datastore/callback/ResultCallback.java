package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked upon completion of a request.
 */
public interface ResultCallback {

    /**
     * Invoked when the result is available. 
     * Invoked by the Data Simple Store.
     */
    void onSuccess();

    /**
     * Invoked if a problem is encountered in processing the request. 
     * @param errorCode Error code.
     * @param errorMessage Error message.
     * Invoked by the Data Simple Store.
     */
    void onFailure(final int errorCode, final String errorMessage);
}
