/*
 * Plays the part of the platform at the start of an app process: there the device's
 * "AndroidKeyStore" provider is installed before the app runs. Robolectric calls this before it
 * creates the Application of each test. Robolectric makes it before its sandbox is ready, so it
 * must not be instrumented.
 */
package com.amazon.alexa.datastore.stubs;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

@DoNotInstrument
public final class DeviceKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
