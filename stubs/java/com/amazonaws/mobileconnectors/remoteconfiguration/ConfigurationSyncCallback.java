// Stand-in for the remote configuration client (not served by any registry).
package com.amazonaws.mobileconnectors.remoteconfiguration;

/** Answer of a configuration sync. */
public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onThrottle(long waitPeriodMillis);

    void onFailure(Exception exception);
}
