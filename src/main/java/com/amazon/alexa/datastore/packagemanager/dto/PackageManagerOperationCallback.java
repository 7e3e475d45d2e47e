package com.amazon.alexa.datastore.packagemanager.dto;

/**
 * To get the result of the PackageManager operation. This provides callbacks for both success and failure.
 *
 */
public interface PackageManagerOperationCallback {

    /**
     * Called when operation executed successfully.
     */
    void onSuccess();

    /**
     * Called when there is failure during the PackageManager operation.
     *
     * @param error Error that occurred during the operation.
     */
    void onFailure(PackageManagerError error);
}
