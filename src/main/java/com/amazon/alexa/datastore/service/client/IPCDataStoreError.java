package com.amazon.alexa.datastore.service.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error that the data store service sends back to a client: the native error code and a
 * message.
 */
public class IPCDataStoreError implements Parcelable {
    /**
     * Error codes of the data store service. A code that shares its name with a client category in
     * DataStoreError.ErrorCode carries the same number.
     */
    public enum ErrorCode {
        /**
         * These numbers, not ordinals, travel across processes, so each constant's number must
         * stay fixed. Gaps such as 1, 11 and 12 name no constant.
         */
        IPCError(0), IOError(2), InternalServiceError(3), EncryptionError(4),
        AccessDeniedError(5), StorageLimitBreachError(6), InvalidArgumentError(7),
        DataNotFoundError(8), SubscriptionError(9), InvalidNotificationError(10),
        ThrottleRequestError(13), DBError(14), SerializationError(15), JVMError(16),
        ThreadError(17), RegionPathGenerationError(18), RegexError(19), ReceiverError(20),
        DBFileNotFoundError(21), NamespaceNotFoundError(22), UnknowDataError(23), InputError(24);

        private final int code;

        ErrorCode(int codeVal) {
            code = codeVal;
        }

        /**
         * A code that names no constant is an internal error of the service.
         */
        static ErrorCode fromIntCode(int intCode) {
            // Linear scan: 13 gives ThrottleRequestError, while 11 or -1 gives
            // InternalServiceError.
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == intCode) {
                    return errorCode;
                }
            }
            return InternalServiceError;
        }

        public final int getIntCode() {
            return code;
        }
    }

    public static final Parcelable.Creator<IPCDataStoreError> CREATOR = new Parcelable.Creator<IPCDataStoreError>() {
        @Override
        public IPCDataStoreError createFromParcel(Parcel parcel) {
            // Same order as writeToParcel: code, then message.
            return new IPCDataStoreError(parcel.readInt(), parcel.readString());
        }

        @Override
        public IPCDataStoreError[] newArray(int size) {
            return new IPCDataStoreError[size];
        }
    };

    /**
     * Holds the raw received code, so an unknown code passes through writeToParcel unchanged. Only
     * getErrorCode maps it.
     */
    private final int mErrorCode;
    private final String mErrorMessage;

    /**
     * @param errorCode the native error code
     * @param errorMessage the error message
     */
    public IPCDataStoreError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return ErrorCode.fromIntCode(mErrorCode);
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new field must be added at the same position in createFromParcel.
        parcel.writeInt(mErrorCode);
        parcel.writeString(mErrorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
