/*
 * Checks how DataStoreError turns each integer error code sent by the service into one of the
 * client's error categories. Every service code defaults to the internal-error category, only the
 * listed codes are overridden, and each code is then wrapped and converted.
 */
package com.amazon.alexa.datastore.client.error;

import static org.junit.Assert.assertEquals;

import com.amazon.alexa.datastore.client.error.DataStoreError.ErrorCode;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

public class DataStoreErrorTest {

    /** The category in which an error that the service answers with reaches the client. */
    private static ErrorCode category(int serviceCode) {
        // The message "m" is arbitrary; only the integer code decides the category.
        return new DataStoreError(new IPCDataStoreError(serviceCode, "m")).getErrorCode();
    }

    @Test
    public void serviceCodesMapToClientCategories() {
        // An EnumMap over every service code, so a code added to the enum later is expected to map
        // to DataStoreInternalError unless it is listed below.
        final Map<IPCDataStoreError.ErrorCode, ErrorCode> expected = new EnumMap<>(IPCDataStoreError.ErrorCode.class);
        for (IPCDataStoreError.ErrorCode code : IPCDataStoreError.ErrorCode.values()) {
            expected.put(code, ErrorCode.DataStoreInternalError);
        }
        expected.put(IPCDataStoreError.ErrorCode.IPCError, ErrorCode.IPCError);
        expected.put(IPCDataStoreError.ErrorCode.IOError, ErrorCode.IOError);
        expected.put(IPCDataStoreError.ErrorCode.EncryptionError, ErrorCode.EncryptionError);
        expected.put(IPCDataStoreError.ErrorCode.AccessDeniedError, ErrorCode.AccessDeniedError);
        expected.put(IPCDataStoreError.ErrorCode.StorageLimitBreachError, ErrorCode.StorageLimitBreachError);
        expected.put(IPCDataStoreError.ErrorCode.InvalidArgumentError, ErrorCode.InvalidArgumentError);
        expected.put(IPCDataStoreError.ErrorCode.SubscriptionError, ErrorCode.SubscriptionError);
        // This is the one pair whose names differ: InvalidNotificationError becomes
        // InvalidNotificationTypeError.
        expected.put(IPCDataStoreError.ErrorCode.InvalidNotificationError, ErrorCode.InvalidNotificationTypeError);
        expected.put(IPCDataStoreError.ErrorCode.ThrottleRequestError, ErrorCode.ThrottleRequestError);
        expected.put(IPCDataStoreError.ErrorCode.DataNotFoundError, ErrorCode.DataNotFoundError);
        // Four more service codes, including InputError, collapse into DataNotFoundError.
        expected.put(IPCDataStoreError.ErrorCode.DBFileNotFoundError, ErrorCode.DataNotFoundError);
        expected.put(IPCDataStoreError.ErrorCode.NamespaceNotFoundError, ErrorCode.DataNotFoundError);
        expected.put(IPCDataStoreError.ErrorCode.UnknowDataError, ErrorCode.DataNotFoundError);
        expected.put(IPCDataStoreError.ErrorCode.InputError, ErrorCode.DataNotFoundError);

        for (Map.Entry<IPCDataStoreError.ErrorCode, ErrorCode> entry : expected.entrySet()) {
            // The service code's name is the failure message, which identifies the code that
            // mapped wrongly.
            assertEquals(entry.getKey().name(), entry.getValue(),
                    category(entry.getKey().getIntCode()));
        }
        // A code that the service does not define is an internal error.
        assertEquals(ErrorCode.DataStoreInternalError, category(99));
    }
}
