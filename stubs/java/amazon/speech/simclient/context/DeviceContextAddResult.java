/*
 * Stand-in for amazon.speech.simclient.context.DeviceContextAddResult of the on-device speech
 * platform (an outside library that no registry serves): the result of adding a device context.
 */
package amazon.speech.simclient.context;

public enum DeviceContextAddResult {
    SUCCESS
}
