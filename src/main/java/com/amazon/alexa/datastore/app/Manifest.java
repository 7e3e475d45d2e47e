package com.amazon.alexa.datastore.app;

/**
 * Permission groups and permission names defined for the Data Simple Store.
 */
public final class Manifest {

    /** Defines new permission groups that should be used by permissions. */
    public static final class permission_group {
        /**
         * These strings must match the permission names declared to the platform; changing one
         * breaks checks against the declared name.
         */
        public static final String SKILL = "com.amazon.alexa.extensions.permission.group.SKILL";
    }

    /** Defines security permissions for DataStore operation. */
    public static final class permission {
        public static final String PACKAGE_STATE_CHANGE = "com.amazon.alexa.datastore.permission.PACKAGE_STATE_CHANGE";
        public static final String EXTENSION = "com.amazon.alexa.extensions.permission.EXTENSION";
        public static final String SKILL = "com.amazon.alexa.extensions.permission.SKILL";
        public static final String DATASTORE_BIND = "com.amazon.alexa.datastore.permission.DATASTORE_BIND";

        /**
         * Permission names are compared as exact strings, so a typo here silently fails every
         * check that uses the constant.
         */
        public static final String DSPM_BIND = "com.amazon.alexa.datastore.packagemanager.permission.DSPM_BIND";
        public static final String SEND_TO_MODULE="com.amazon.alexa.datastore.SEND_TO_MODULE";
    }
}
