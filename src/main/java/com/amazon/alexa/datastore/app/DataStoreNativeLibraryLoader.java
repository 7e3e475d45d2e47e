package com.amazon.alexa.datastore.app;

/**
 * Loads the native library for the Data Simple Store.
 * This also provides a method to check if the native library successfully been loaded into the process.
 */
public class DataStoreNativeLibraryLoader {

    /**
     * Holds whatever the static load threw, or null on success, so the failure surfaces when
     * checkAvailability is called rather than while the class loads.
     */
    private static final Throwable INIT_ERROR;

    static {
        Throwable error;
        try {
            System.loadLibrary("amzn_sarasds_wrapper");
            error = null;
        } catch (Throwable t) {
            error = t;
        }
        INIT_ERROR = error;
    }

    /**
     * Rethrows the stored load failure on every call; unchecked throwables keep their own type and
     * anything else is wrapped in a RuntimeException.
     */
    public static void checkAvailability() {
        if (INIT_ERROR != null) {
            if (INIT_ERROR instanceof RuntimeException) {
                throw (RuntimeException) INIT_ERROR;
            } else if (INIT_ERROR instanceof Error) {
                throw (Error) INIT_ERROR;
            } else {
                throw new RuntimeException(INIT_ERROR);
            }
        }
    }
}
