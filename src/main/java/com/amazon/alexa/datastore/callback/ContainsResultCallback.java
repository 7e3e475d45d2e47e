package com.amazon.alexa.datastore.callback;

/**
 * Callback which is invoked upon completion of a contains request.
 */
public interface ContainsResultCallback {

    /**
     * Invoked when result is true i.e if the key is present in the store.
     * Invoked when result is false i.e if the key is not present in the store.
     * Invoked by the Data Simple Store.
     */
    void onSuccess(Boolean value);

    /**
     * Invoked if a problem is encountered in processing the request.
     * Invoked by the Data Simple Store.
     *
     * @param errorCode Error Code: DataStoreErrorCodes
     * @param errorMessage error message string
     */
    void onFailure(int errorCode, String errorMessage);
}
