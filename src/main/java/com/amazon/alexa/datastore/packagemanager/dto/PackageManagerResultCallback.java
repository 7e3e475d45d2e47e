package com.amazon.alexa.datastore.packagemanager.dto;

/**
 * To get the result of the PackageManager operation. This provides call backs for both success and failure.
 *
 * @param <T> the type of result
 */
public interface PackageManagerResultCallback<T> {

    /**
     * Called when operation executed successfully.
     *
     * @param result Gives the result of the operation.
     */
    void onSuccess(T result);

    /**
     * Called when there is failure during the PackageManager operation.
     *
     * @param error Error that occurred during the operation.
     */
    void onFailure(PackageManagerError error);

}
