package com.amazon.alexa.datastore.packagemanager.dto;

/**
 * This class represents the error types reported by the package manager.
 *
 */
public enum PackageManagerError {

    /**
     * The first argument is the error type string sent out in error events and matches the
     * constant name.
     */
    INSTALL_PACKAGE_ERROR("INSTALL_PACKAGE_ERROR",
            "Some internal error with the package manager that fails to install package on the disk on the device."),
    UPDATE_PACKAGE_ERROR("UPDATE_PACKAGE_ERROR",
            "Some internal error with the package manager that fails to update package on the disk on the device."),
    REMOVE_PACKAGE_ERROR("REMOVE_PACKAGE_ERROR",
            "Some internal error with the package manager that fails to remove contents on the disk on the device."),
    VALIDATION_ERROR("VALIDATION_ERROR",
            "Check if operation attempted is valid as per client schema. Client can get more details about error using content section of this event."),
    PACKAGEMANAGER_INTERNAL_ERROR("PACKAGEMANAGER_INTERNAL_ERROR",
            "DataStorePackageManager internal error. Error while processing data or performing data store operation.");

    /**
     * These fields are mutable and shared by every user of the constant, so a setter call changes
     * the error text seen everywhere for the rest of the process.
     */
    String mErrorType;
    String mErrorMsg;

    PackageManagerError(String errorType, String errorMsg) {
        mErrorType = errorType;
        mErrorMsg = errorMsg;
    }

    /**
     * This returns the Error Type
     *
     * @return error type
     */
    public final String getErrorType() {
        return mErrorType;
    }

    /**
     * This sets the Error type
     *
     * @param errorType type of error
     */
    public final void setErrorType(final String errorType) {
        // This changes the enum constant itself, which is global state and not a per-error copy.
        mErrorType = errorType;
    }

    /**
     * This returns the Error Message
     *
     * @return error message
     */
    public final String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * This sets the Error Message
     *
     * @param errorMsg string containing message and error strings
     */
    public final void setErrorMsg(final String errorMsg) {
        mErrorMsg = errorMsg;
    }

}
