/*
 * Stand-in for amazon.speech.simclient.context.DeviceContextAddCallback of the on-device speech
 * platform (an outside library that no registry serves): told the result of adding a device context.
 */
package amazon.speech.simclient.context;

public interface DeviceContextAddCallback {
    void onFinished(DeviceContextAddResult result);
}
