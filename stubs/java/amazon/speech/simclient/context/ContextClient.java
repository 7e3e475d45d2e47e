/*
 * Stand-in for amazon.speech.simclient.context.ContextClient, the device context client of the
 * on-device speech platform (an outside library that no registry serves). It keeps the last device
 * context added for each namespace and name, where a run can read it, and reports success.
 */
package amazon.speech.simclient.context;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextClient {

    /**
     * Device contexts added in this process, by "namespace.name".
     */
    private static final Map<String, String> sDeviceContexts = new ConcurrentHashMap<>();

    public ContextClient(Context context) {
    }

    /**
     * Keeps the payload under its namespace and name, then tells the callback.
     *
     * @return true, the request was received
     */
    public boolean addDeviceContext(String namespace, String name, String payload, boolean allowStorage,
                                    DeviceContextAddCallback callback) {
        sDeviceContexts.put(namespace + "." + name, payload);
        callback.onFinished(DeviceContextAddResult.SUCCESS);
        return true;
    }

    /**
     * The payload last added for the namespace and name, or null.
     */
    public static String getDeviceContext(String namespace, String name) {
        return sDeviceContexts.get(namespace + "." + name);
    }
}
