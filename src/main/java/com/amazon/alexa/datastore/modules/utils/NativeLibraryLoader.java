package com.amazon.alexa.datastore.modules.utils;

import android.util.Log;

/**
 * Utility class to load the native libraries
 */
public class NativeLibraryLoader {

    private static final String TAG = NativeLibraryLoader.class.getName();

    /**
     * Holds the load failure, or null on success; it is set once when the class is loaded.
     */
    private static final Throwable INIT_ERROR;

    /**
     * Name of the native wrapper library
     */
    private static final String SARASDS_COMMON_WRAPPER = "amzn_sarasds_wrapper";

    static {
        Throwable error = null;
        try {
            Log.i(TAG, "Trying to load the native " + SARASDS_COMMON_WRAPPER + " library ");
            System.loadLibrary(SARASDS_COMMON_WRAPPER);
        } catch (Throwable t) {
            Log.e(TAG, "Exception occured while trying to load the " + SARASDS_COMMON_WRAPPER
                    + " library");
            error = t;
        }
        INIT_ERROR = error;
    }

    /**
     * Checks whether the initialization of the native dependencies was successful.
     *
     * @throws RuntimeException if the native library is not available.
     */
    public static void checkAvailability() {
        if (INIT_ERROR != null) {
            // Wraps the stored cause, so every call after a failed load throws again.
            throw new RuntimeException(INIT_ERROR);
        }
    }
}
