package com.amazon.alexa.datastore.packagemanager.model.error;

/**
 * Error codes the package manager service sends to its clients. They start at 100, so they never
 * collide with the DataStoreError codes (0 to 13) that the same callbacks also carry.
 */
public enum ErrorCode {
    /**
     * Sent as plain ints through the same callbacks as DataStoreError codes, so new codes must
     * stay at 100 or above.
     */
    INTERNAL_ERROR(100),
    DEFAULT_DOCUMENT_NOT_DEFINED(101),
    INVALID_ARGUMENT(102),
    RESOURCE_NOT_FOUND(103);

    private final int mCode;

    ErrorCode(int code) {
        mCode = code;
    }

    public final int getCode() {
        return mCode;
    }
}
