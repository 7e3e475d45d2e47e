/*
 * Wraps a failure reported by the datastore service into a client-facing category and message. The
 * constructor that takes an IPCDataStoreError first maps the service code to a category with
 * ErrorCode.getErrorCategory. It then builds the message from that category. The other constructor
 * takes both values as given.
 */
package com.amazon.alexa.datastore.client.error;

import com.amazon.alexa.datastore.service.client.IPCDataStoreError;

/**
 * Error class which exposes Error Category and error message; lower level
 * error codes are translated to higher level error codes which are exposed to client
 */
public class DataStoreError{
  /**
   * Error category
   */
  public enum ErrorCode {
    /**
     * Each category carries a fixed integer that getIntCode returns; the numbers run from 0 to 13
     * in declaration order.
     */
    IPCError(0), ConnectionError(1), IOError(2),
    DataStoreInternalError(3), EncryptionError(4),
    AccessDeniedError(5), StorageLimitBreachError(6),
    InvalidArgumentError(7), DataNotFoundError(8),
    SubscriptionError(9), InvalidNotificationTypeError(10),
    UnsupportedData(11), UnsubscribeError(12),
    ThrottleRequestError(13);

    private final int code;

    ErrorCode(int codeVal) {
      code = codeVal;
    }

    /**
     * Maps many service codes onto a few categories, for example ThreadError and RegexError both
     * become DataStoreInternalError, and any code without its own case also falls to
     * DataStoreInternalError. No case returns ConnectionError, UnsupportedData or
     * UnsubscribeError, so those come only from the two-argument constructor. A null code makes
     * the switch throw NullPointerException.
     */
    public static ErrorCode getErrorCategory(
            IPCDataStoreError.ErrorCode code) {
      switch (code) {
        case IPCError:
          return IPCError;
        case DBError:
        case SerializationError:
        case InternalServiceError:
        case JVMError:
        case ThreadError:
        case RegionPathGenerationError:
        case RegexError:
        case ReceiverError:
          return DataStoreInternalError;
        case StorageLimitBreachError:
          return StorageLimitBreachError;
        case EncryptionError:
          return EncryptionError;
        case AccessDeniedError:
          return AccessDeniedError;
        case DataNotFoundError:
        case DBFileNotFoundError:
        case NamespaceNotFoundError:
        case UnknowDataError:
        case InputError:
          return DataNotFoundError;
        case InvalidArgumentError:
          return InvalidArgumentError;
        case InvalidNotificationError:
          return InvalidNotificationTypeError;
        case SubscriptionError:
          return SubscriptionError;
        case IOError:
          return IOError;
        case ThrottleRequestError:
          return ThrottleRequestError;
        default:
          return DataStoreInternalError;
      }
    }

    public final int getIntCode() {
      return code;
    }
  }

  /**
   * Constructor
   * @param inputErrorCode error Category
   * @param inputErrorMessage error message
   */
  public DataStoreError(ErrorCode inputErrorCode, String inputErrorMessage) {
    this.errorCode = inputErrorCode;
    this.errorMessage = inputErrorMessage;
  }

  /**
   * Constructor
   * @param ipcDataStoreError error code and error message received from datastore service side
   */
  public DataStoreError(IPCDataStoreError ipcDataStoreError) {
    // errorCode must be assigned before constructErrorMessage runs, because that method switches
    // on the field.
    this.errorCode = DataStoreError.ErrorCode.getErrorCategory(
            ipcDataStoreError.getErrorCode()
    );
    this.errorMessage = constructErrorMessage(ipcDataStoreError);
  }

  private String constructErrorMessage(IPCDataStoreError ipcDataStoreError) {
    String incomingErrorMessage = ipcDataStoreError.getErrorMessage();
    // Switches on the mapped category, not the raw service code: a DBError becomes
    // DataStoreInternalError and yields "Internal Error occurred while performing datastore
    // operation. Error is " followed by the service text.
    switch (errorCode) {
      case IOError:
        return String.format(
                "IO Error occurred while performing datastore operation. " +
                        "Error is %s", incomingErrorMessage
        );
      case DataStoreInternalError:
        return String.format(
                "Internal Error occurred while performing datastore operation. " +
                        "Error is %s", incomingErrorMessage
        );
      case EncryptionError:
        return String.format(
                "Encryption Error while performing datastore operation. " +
                        "Error is %s", incomingErrorMessage
        );
      // When the raw code was exactly DataNotFoundError, the service message passes through
      // unchanged; codes folded into this category, such as NamespaceNotFoundError, get the "Data
      // not found. Error is : " prefix.
      case DataNotFoundError:
        if (ipcDataStoreError.getErrorCode()
                .equals(IPCDataStoreError.ErrorCode.DataNotFoundError)) {
          return incomingErrorMessage;
        } else {
          return String.format("Data not found. Error is : %s", incomingErrorMessage);
        }
      // Every other category returns the service message as is; a null service message stays null
      // here, while the formatted branches above render it as the text "null".
      default:
        return incomingErrorMessage;
    }
  }

  /**
   * Both fields are final and set only in the constructors, so an instance never changes after
   * creation.
   */
  private final ErrorCode errorCode;
  private final String errorMessage;

  /**
   * Returns the error code
   * @return errorCode
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the error message
   * @return error message
   */
  public String getErrorMessage() {
    return errorMessage;
  }
}
