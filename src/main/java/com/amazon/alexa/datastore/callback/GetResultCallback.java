package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked upon completion of the get request.
 *
 */
public interface GetResultCallback<T> {

    /**
     * Invoked when result is available. 
     * @param value Value associated with the name space.
     * Invoked by the Data Simple Store.
     */
    void onSuccess(final T value);

    /**
     * Invoked if a problem is encountered in processing the request. 
     * @param errorCode Error code.
     * @param errorMessage Error message.
     * Invoked by the Data Simple Store.
     */
    void onFailure(final int errorCode, final String errorMessage);
}
