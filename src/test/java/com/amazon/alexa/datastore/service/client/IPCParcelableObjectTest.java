/*
 * Checks that IPCParcelableObject values keep their Java types through a binder callback: strings,
 * integers, booleans, null and nested arrays. It also checks that error codes, messages and
 * notification arguments arrive intact. Both callbacks are wrapped with acrossProcesses and called
 * through their binder interfaces, as a remote caller would call them. The stubs record each
 * received value as text, and one comparison at the end checks them all.
 */
package com.amazon.alexa.datastore.service.client;

import static com.amazon.alexa.datastore.AsAndroid.acrossProcesses;
import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IPCParcelableObjectTest {

    @Test
    public void answersKeepTheirTypesAcrossProcesses() throws Exception {
        // Copy-on-write, so binder callbacks can add while the test later reads the list.
        final List<String> got = new CopyOnWriteArrayList<>();
        final IPCGetResultCallback result = IPCGetResultCallback.Stub.asInterface(acrossProcesses(
                new IPCGetResultCallback.Stub() {
                    public void onSuccess(IPCParcelableObject o) {
                        final Object v = o.getObject();
                        // Arrays are printed deeply, so nested pairs compare by content. Other
                        // values are printed with their class name, so 42 coming back as a Long or
                        // a String would fail the check.
                        got.add(v instanceof Object[] ? Arrays.deepToString((Object[]) v)
                                : v == null ? "null" : v.getClass().getSimpleName() + " " + v);
                    }
                    public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode() + " " + e.getErrorMessage()); }
                }));
        final IPCNotificationListener notification = IPCNotificationListener.Stub.asInterface(acrossProcesses(
                new IPCNotificationListener.Stub() {
                    public void onNotification(int type, String key, IPCParcelableObject o) { got.add(type + " " + key + "=" + o.getObject()); }
                    public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode().name()); }
                }));

        result.onSuccess(new IPCParcelableObject("lamp"));
        result.onSuccess(new IPCParcelableObject(42));
        result.onSuccess(new IPCParcelableObject(true));
        result.onSuccess(new IPCParcelableObject(null));
        // Nested Object[] pairs must come back as nested arrays, not flattened into one array.
        result.onSuccess(new IPCParcelableObject(new Object[] {new Object[] {"level", 42}, new Object[] {"on", false}}));
        // The error is built from the int form of the code and must come back under the same enum
        // name.
        result.onFailure(new IPCDataStoreError(IPCDataStoreError.ErrorCode.DataNotFoundError.getIntCode(), "no key"));
        // The notification's type, key and value all pass through and are printed as "type
        // key=value".
        notification.onNotification(4, "level", new IPCParcelableObject(43));
        notification.onFailure(new IPCDataStoreError(IPCDataStoreError.ErrorCode.SubscriptionError.getIntCode(), "x"));

        assertEquals(Arrays.asList("String lamp", "Integer 42", "Boolean true", "null", "[[level, 42], [on, false]]",
                "DataNotFoundError no key", "4 level=43", "SubscriptionError"), got);
    }
}
