/*
 * Exercises the data store client against the real DataStoreService under Robolectric, acting as
 * another app that binds the service through the client SDK. setUp binds the service twice: once
 * as a raw IDataStore binder for direct calls made under other caller names, and once through
 * DataStoreClient.connect for the SDK path. Every SDK callback pushes its result into one shared
 * queue, success markers, values or DataStoreError objects alike, and next() takes them out in
 * arrival order. Subscription notifications go to a separate list as "TYPE key=value" strings, so
 * a test can compare whole notification sequences after the matching put answers have arrived.
 */
package com.amazon.alexa.datastore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.amazon.alexa.datastore.AsAndroid;
import com.amazon.alexa.datastore.client.callback.ConnectionCallback;
import com.amazon.alexa.datastore.client.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.client.callback.CreateNamespaceResultCallback;
import com.amazon.alexa.datastore.client.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.callback.NotificationListener;
import com.amazon.alexa.datastore.client.callback.PutResultCallback;
import com.amazon.alexa.datastore.client.callback.RemoveResultCallback;
import com.amazon.alexa.datastore.client.callback.UnsubscribeResultCallback;
import com.amazon.alexa.datastore.client.error.DataStoreError;
import com.amazon.alexa.datastore.client.error.DataStoreError.ErrorCode;
import com.amazon.alexa.datastore.service.DataStoreService;
import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCDataExpiryListener;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCParcelableObject;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCSubscriptionResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other app's part: it binds DataStoreService through the client SDK and uses the store. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreClientTest {
    /**
     * Bind action used by setUp's raw binder and by the certificate test, which registers it as
     * the intent filter of another package's service.
     */
    private static final String ACTION = "com.amazon.alexa.datastore.datastoreservice.bind";
    private static final String PACKAGE = "com.amazon.alexa.datastore.app";
    private static final String REGION = "Home";
    private static final String NS = "lights";

    private Application app;
    /** The service's binder as the other app's process holds it. */
    private IDataStore binder;
    /**
     * Connected in setUp before each test, so every test starts with isConnected() already true.
     */
    private DataStoreClient client;

    /** Each answer of a callback, in the order they arrive, from whichever thread. */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * Receives listener output, either "TYPE key=value" or the name of an error code; it is a
     * thread-safe list, like answers, because listener calls need not come on the test thread.
     */
    private final List<String> notes = new CopyOnWriteArrayList<>();

    /**
     * Each result callback adds "ok" on success and the DataStoreError itself on failure. The
     * request id is ignored, so a success and a failure are told apart only by the type that
     * next() returns.
     */
    private final CreateNamespaceResultCallback created = new CreateNamespaceResultCallback() {
        public void onSuccess(int id) { answers.add("ok"); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final PutResultCallback put = new PutResultCallback() {
        public void onSuccess(int id) { answers.add("ok"); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final RemoveResultCallback removed = new RemoveResultCallback() {
        public void onSuccess(int id) { answers.add("ok"); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    /**
     * Adds the boolean itself, so a test can assertEquals(true, next()) or assertEquals(false,
     * next()).
     */
    private final ContainsResultCallback contains = new ContainsResultCallback() {
        public void onSuccess(boolean exists, int id) { answers.add(exists); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final UnsubscribeResultCallback unsubscribed = new UnsubscribeResultCallback() {
        public void onSuccess() { answers.add("ok"); }
        public void onFailure(DataStoreError e) { answers.add(e); }
    };
    /**
     * Typed get callbacks add the decoded value unchanged, so 42 arrives as a boxed Integer and
     * equals the literal in assertEquals(42, next()).
     */
    private final GetResultCallback<String> string = new GetResultCallback<String>() {
        public void onSuccess(String v, int id) { answers.add(v); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final GetResultCallback<Integer> integer = new GetResultCallback<Integer>() {
        public void onSuccess(Integer v, int id) { answers.add(v); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final GetResultCallback<Boolean> bool = new GetResultCallback<Boolean>() {
        public void onSuccess(Boolean v, int id) { answers.add(v); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    /**
     * Nested results are flattened with deepToString, so getAll of two entries compares as the
     * single string "[[name, lamp], [level, 42]]".
     */
    private final GetResultCallback<Object[]> array = new GetResultCallback<Object[]>() {
        public void onSuccess(Object[] v, int id) { answers.add(Arrays.deepToString(v)); }
        public void onFailure(DataStoreError e, int id) { answers.add(e); }
    };
    private final NotificationListener listener = new NotificationListener() {
        // The value is printed as-is, so a removal reads "OBJECT_REMOVED name=null".
        public void onNotification(NotificationType type, String key, Object value, int id) {
            notes.add(type + " " + key + "=" + value);
        }
        public void onFailure(DataStoreError e, int id) { notes.add(e.getErrorCode().name()); }
    };

    /**
     * Waits at most 5 seconds for the next answer; a missing answer fails with "no answer" instead
     * of blocking the test forever.
     */
    private Object next() throws InterruptedException {
        final Object answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    private ErrorCode nextError() throws InterruptedException {
        // Throws ClassCastException if the next answer is a success marker or a value, so an
        // unexpected success fails the test here.
        return ((DataStoreError) next()).getErrorCode();
    }

    private final ConnectionCallback connection = new ConnectionCallback() {
        // The connected client itself is queued, which is how setUp takes it from next().
        public void onConnect(DataStoreClient c) { answers.add(c); }
        public void onFailure(DataStoreError e) { answers.add(e); }
    };

    /** A binder call answered through an IPC callback, kept in the answers. */
    private final IPCPutResultCallback ipcPut = new IPCPutResultCallback.Stub() {
        // Unlike the SDK callbacks, failures add the raw IPC error code, not a DataStoreError.
        public void onSuccess() { answers.add("ok"); }
        public void onFailure(IPCDataStoreError e) { answers.add(e.getErrorCode()); }
    };
    private final IPCGetResultCallback ipcGet = new IPCGetResultCallback.Stub() {
        // The returned parcelable is cast to Object[] and flattened; an empty result becomes "[]".
        public void onSuccess(IPCParcelableObject o) { answers.add(Arrays.deepToString((Object[]) o.getObject())); }
        public void onFailure(IPCDataStoreError e) { answers.add(e.getErrorCode()); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Another process reaches the service's binder only through transactions.
        binder = IDataStore.Stub.asInterface(AsAndroid.provide(new Intent(ACTION).setPackage(PACKAGE),
                DataStoreService.class));

        // The connection result is queued only after the main looper runs, which the idle() call
        // below forces before next() is read.
        DataStoreClient.connect(app, connection);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed connect would queue a DataStoreError, and this cast would then throw.
        client = (DataStoreClient) next();
        assertTrue(client.isConnected());
    }

    @Test
    public void putsAndGetsEachType() throws Exception {
        // Every later put and get in this test targets the namespace created here.
        client.createNamespace(REGION, NS, created);
        assertEquals("ok", next());
        // Three-string puts pass null metadata; the two URI puts below carry an access policy id
        // built with PutMetadata.Builder.
        client.put(REGION, NS, "name", "lamp", put, null);
        client.put(REGION, NS, "level", 42, put, null);
        client.put(REGION, NS, "on", true, put, null);
        final PutMetadata metadata = new PutMetadata.Builder().withAccessPolicyId("policy").build();
        client.put(DataStoreURI.parse("datastore://Home/lights/color"), "red", put, metadata);
        client.put(DataStoreURI.parse("datastore://Home/lights/dim"), false, put, metadata);
        // All five answers are "ok", so the order in which the puts complete does not matter.
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok"), Arrays.asList(next(), next(), next(), next(), next()));

        client.get(REGION, NS, "name", string);
        assertEquals("lamp", next());
        client.get(REGION, NS, "level", integer);
        assertEquals(42, next());
        client.get(REGION, NS, "on", bool);
        assertEquals(true, next());
        client.get(DataStoreURI.parse("datastore://Home/lights/color"), string);
        assertEquals("red", next());
        client.get(DataStoreURI.parse("datastore://Home/lights/dim"), bool);
        assertEquals(false, next());
    }

    @Test
    public void getsAllEntriesAndNamespaces() throws Exception {
        // No createNamespace is called first; the test expects a put to succeed on a namespace
        // that was never created.
        client.put(REGION, NS, "name", "lamp", put, null);
        client.put(REGION, NS, "level", 42, put, null);
        client.put(REGION, "doors", "open", false, put, null);
        assertEquals(Arrays.asList("ok", "ok", "ok"), Arrays.asList(next(), next(), next()));

        client.getAll(REGION, NS, array);
        // Entries come back as [key, value] pairs in the order they were put.
        assertEquals("[[name, lamp], [level, 42]]", next());
        client.getAllNamespaces(REGION, array);
        // Namespace names come back as a flat list in the order they were first written.
        assertEquals("[lights, doors]", next());
    }

    @Test
    public void containsAnswersInBothForms() throws Exception {
        client.put(REGION, NS, "name", "lamp", put, null);
        assertEquals("ok", next());

        // contains reports through the callback; the URI form below names a key that was never put
        // and answers false.
        client.contains(REGION, NS, "name", contains);
        assertEquals(true, next());
        client.contains(DataStoreURI.parse("datastore://Home/lights/other"), contains);
        assertEquals(false, next());
        // The raw binder answers contains_v1 synchronously, with no callback, for caller
        // "other-app", and sees the entry the client put.
        assertTrue(binder.contains_v1(REGION, NS, "other-app", "token", "name"));
        assertFalse(binder.contains_v1(REGION, NS, "other-app", "token", "other"));
    }

    @Test
    public void removesKeyNamespaceAndRegion() throws Exception {
        client.put(REGION, NS, "name", "lamp", put, null);
        client.put(REGION, NS, "level", 42, put, null);
        client.put(REGION, "doors", "open", false, put, null);
        // The second region, Garden, serves as a control: removing Home must leave it untouched.
        client.put("Garden", NS, "on", true, put, null);
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok"), Arrays.asList(next(), next(), next(), next()));

        client.remove(REGION, NS, "name", removed);
        assertEquals("ok", next());
        client.getAll(REGION, NS, array);
        // Only the removed key is gone; "level" stays in the namespace.
        assertEquals("[[level, 42]]", next());

        client.removeNamespace(REGION, NS, removed);
        assertEquals("ok", next());
        client.getAllNamespaces(REGION, array);
        // After removeNamespace, only "doors" is left in the region.
        assertEquals("[doors]", next());

        client.removeRegion(REGION, removed);
        assertEquals("ok", next());
        client.getAllNamespaces(REGION, array);
        // Once the region is removed, listing its namespaces fails with DataNotFoundError rather
        // than returning an empty list.
        assertEquals(ErrorCode.DataNotFoundError, nextError());
        client.get("Garden", NS, "on", bool);
        // Data in another region survives the removal of Home.
        assertEquals(true, next());
    }

    @Test
    public void subscriberIsNotifiedUntilItUnsubscribes() throws Exception {
        // Subscribes to two keys for the change types. The returned int is the handle that
        // unsubscribe takes.
        final int subscription = client.subscribe(REGION, NS, Arrays.asList("name", "level"), listener,
                NotificationType.changes());
        client.put(REGION, NS, "name", "lamp", put, null);
        client.put(REGION, NS, "name", "bulb", put, null);
        client.remove(REGION, NS, "name", removed);
        client.put(REGION, NS, "level", 3, put, null);
        client.put(REGION, NS, "other", "x", put, null);
        // The note check below runs only after all five put answers have arrived. The put of
        // "other" produces no note because that key is not subscribed.
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok"), Arrays.asList(next(), next(), next(), next(), next()));
        assertEquals(Arrays.asList("OBJECT_ADDED name=lamp", "OBJECT_UPDATED name=bulb", "OBJECT_REMOVED name=null",
                "OBJECT_ADDED level=3"), notes);

        // From here on, changes to "name" and "level" must produce no notes from the first
        // subscription.
        client.unsubscribe(subscription, unsubscribed);
        assertEquals("ok", next());
        client.put(REGION, NS, "level", 4, put, null);
        // This put of 4 would have added a fifth note had the unsubscribe not taken effect; the
        // subList(4, ...) check below confirms that it did not.
        assertEquals("ok", next());

        // All types: the current value at once, then the changes.
        client.subscribe(DataStoreURI.parse("datastore://Home/lights/level"), listener, NotificationType.all());
        // With all types, the subscription first reports the stored 4 as CURRENT_VALUE, and then
        // reports this put as an update.
        client.put(REGION, NS, "level", 5, put, null);
        assertEquals("ok", next());
        // Index 4 skips the four notes from the first subscription, which leaves only the notes
        // from the all-types subscription.
        assertEquals(Arrays.asList("CURRENT_VALUE level=4", "OBJECT_UPDATED level=5"), notes.subList(4, notes.size()));

        // "name" holds no value: no CURRENT_VALUE.
        client.subscribe(REGION, NS, Collections.singletonList("name"), listener, NotificationType.all());
        // Ends both remaining subscriptions, the URI one on "level" and the new one on "name".
        client.removeAllSubscriptions();
        client.put(REGION, NS, "level", 6, put, null);
        client.put(REGION, NS, "name", "lamp", put, null);
        assertEquals(Arrays.asList("ok", "ok"), Arrays.asList(next(), next()));
        // Still six notes: nothing for level=6 or name=lamp, and no CURRENT_VALUE for "name",
        // which was empty when subscribed.
        assertEquals(6, notes.size());
    }

    @Test
    public void unsubscribeBeforeTheServiceConfirmsEndsTheSubscription() throws Exception {
        // The service's confirmations are held back until after the unsubscribe.
        final Map<String, IPCSubscriptionResultCallback> confirmations = new LinkedHashMap<>();
        // Swaps in a proxy that forwards every binder call unchanged, except that subscribe_v2's
        // result callback (argument 6) is wrapped. The wrapper stores each success confirmation
        // for later delivery and passes failures straight through.
        client.setDatastore((IDataStore) Proxy.newProxyInstance(IDataStore.class.getClassLoader(),
                new Class<?>[] {IDataStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("subscribe_v2")) {
                        final IPCSubscriptionResultCallback confirmation = (IPCSubscriptionResultCallback) args[6];
                        args[6] = new IPCSubscriptionResultCallback.Stub() {
                            public void onSuccess(String id) { confirmations.put(id, confirmation); }
                            public void onFailure(IPCDataStoreError e) throws RemoteException { confirmation.onFailure(e); }
                        };
                    }
                    return method.invoke(binder, args);
                }));
        // One key, so exactly one subscribe_v2 call goes through the proxy, and the size check
        // below confirms it.
        final int subscription = client.subscribe(REGION, NS, Collections.singletonList("name"), listener,
                NotificationType.OBJECT_ADDED);
        // Unsubscribes while the service's success confirmation is still held back by the proxy.
        client.unsubscribe(subscription, unsubscribed);
        assertEquals("ok", next());
        // Late confirmations are delivered only now, after the client has already acknowledged the
        // unsubscribe.
        for (Map.Entry<String, IPCSubscriptionResultCallback> confirmation : confirmations.entrySet()) {
            confirmation.getValue().onSuccess(confirmation.getKey());
        }

        client.put(REGION, NS, "name", "lamp", put, null);
        assertEquals("ok", next());
        assertEquals(1, confirmations.size());
        // No notification for the put, so the late confirmation did not revive the subscription.
        assertTrue(notes.isEmpty());
    }

    @Test
    public void connectBindsNoServiceOfAnAppWithAnotherCertificate() throws Exception {
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The test app's own service is removed, which leaves as the only match for ACTION a
        // service in another package with another signature.
        packages.removeService(new ComponentName(app, DataStoreService.class));
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.store";
        other.signatures = new Signature[] {new Signature("e7")};
        packages.installPackage(other);
        final ComponentName store = new ComponentName(other.packageName, "com.example.store.StoreService");
        packages.addServiceIfNotPresent(store);
        packages.addIntentFilterForService(store, new IntentFilter(ACTION));

        DataStoreClient.connect(app, connection);
        shadowOf(Looper.getMainLooper()).idle();
        // connect reports IPCError through the callback rather than binding that service.
        assertEquals(ErrorCode.IPCError, nextError());
    }

    @Test
    public void expiredDataIsReportedAndDeleted() throws Exception {
        final List<String> expired = new CopyOnWriteArrayList<>();
        // The raw binder registers an expiry listener for REGION under the caller name
        // "other-app".
        binder.connect("other-app", "token", REGION, new IPCDataExpiryListener.Stub() {
            public void onDataExpired(IPCParcelableObject items) { expired.add(Arrays.deepToString((Object[]) items.getObject())); }
            public void onFailure(IPCDataStoreError e) { expired.add(e.getErrorCode().name()); }
        });
        // The two puts differ in the argument after the value, 1 for "short" and 60 for "long";
        // after 1500 ms only "short" has expired.
        binder.putInt(REGION, NS, "other-app", "token", "short", 7, 1, null, null, null, ipcPut);
        binder.putString(REGION, NS, "other-app", "token", "long", "v", 60, null, null, null, ipcPut);
        assertEquals(Arrays.asList("ok", "ok"), Arrays.asList(next(), next()));
        assertTrue(binder.contains_v1(REGION, NS, "other-app", "token", "short"));

        // After this wait, contains no longer sees "short", and the listener has already reported
        // it as a [namespace, key] pair.
        SystemClock.sleep(1500);
        assertFalse(binder.contains_v1(REGION, NS, "other-app", "token", "short"));
        assertTrue(binder.contains_v1(REGION, NS, "other-app", "token", "long"));
        assertEquals(Collections.singletonList("[[lights, short]]"), expired);

        // The first call returns the pair deleted; the repeat returns "[]" because nothing expired
        // is left.
        binder.deleteExpiredData_v1(REGION, NS, "other-app", "token", 10, ipcGet);
        assertEquals("[[lights, short]]", next());
        binder.deleteExpiredData_v1(REGION, NS, "other-app", "token", 10, ipcGet);
        assertEquals("[]", next());
    }

    @Test
    public void disconnectEndsTheConnectionAndItsSubscriptions() throws Exception {
        client.subscribe(REGION, NS, Collections.singletonList("name"), listener, NotificationType.OBJECT_ADDED);
        // The runnable given to onDisconnect adds "disconnected", which is what the last assertion
        // checks.
        client.onDisconnect(() -> notes.add("disconnected"));

        client.disconnect();

        assertFalse(client.isConnected());
        // disconnect unbinds the service connection that setUp made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A put by another caller on the subscribed key produces no note, so the disconnect also
        // ended the subscription.
        binder.putString(REGION, NS, "other-app", "token", "name", "lamp", 0, null, null, null, ipcPut);
        assertEquals("ok", next());
        assertEquals(Collections.singletonList("disconnected"), notes);
    }

    @Test
    public void deadClientLosesItsSubscriptions() throws Exception {
        final List<IBinder.DeathRecipient> recipients = new ArrayList<>();
        // Records death recipients instead of linking them to a real process, so the test can
        // trigger binderDied by hand.
        final Binder clientProcess = new Binder() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) { recipients.add(recipient); }
            @Override
            public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) { return recipients.remove(recipient); }
        };
        // Ties the caller name "dying-app" to the fake process before it subscribes under that
        // name.
        binder.registerProcessDeath_v2(clientProcess, "dying-app");
        binder.subscribe_v2(REGION, NS, "dying-app", "token", "name", NotificationType.OBJECT_ADDED.getNotificationType(),
                new IPCSubscriptionResultCallback.Stub() {
                    public void onSuccess(String id) { answers.add("ok"); }
                    public void onFailure(IPCDataStoreError e) { answers.add(e.getErrorCode()); }
                }, new CallbackWrapper().getNotificationListener(listener, 1));
        assertEquals("ok", next());
        binder.putString(REGION, NS, "other-app", "token", "name", "lamp", 0, null, null, null, ipcPut);
        assertEquals("ok", next());
        assertEquals(Collections.singletonList("OBJECT_ADDED name=lamp"), notes);

        // Simulates the subscriber's process dying.
        recipients.get(0).binderDied();

        // Handling the death unlinks the recipient from the fake binder.
        assertTrue(recipients.isEmpty());
        // The key is removed first so that the next put is an add again, which an OBJECT_ADDED
        // subscription would report if it were still alive.
        client.remove(REGION, NS, "name", removed);
        binder.putString(REGION, NS, "other-app", "token", "name", "bulb", 0, null, null, null, ipcPut);
        assertEquals(Arrays.asList("ok", "ok"), Arrays.asList(next(), next()));
        // Still only the first note, so the dead process's subscription is gone.
        assertEquals(1, notes.size());
    }

    @Test
    public void errorsReachTheCallerWithTheirCode() throws Exception {
        client.put(REGION, NS, "name", "lamp", put, null);
        assertEquals("ok", next());

        // A missing key and an unknown namespace both fail with DataNotFoundError.
        client.get(REGION, NS, "missing", string);
        assertEquals(ErrorCode.DataNotFoundError, nextError());
        client.remove(REGION, "nowhere", "name", removed);
        assertEquals(ErrorCode.DataNotFoundError, nextError());
        // "select" is rejected as a namespace name, although ArgumentValidatorUtilsTest accepts it
        // as a key.
        client.get(REGION, "select", "name", string);
        assertEquals(ErrorCode.InvalidArgumentError, nextError());
        client.put(REGION, NS, "bad key", "v", put, null);
        assertEquals(ErrorCode.InvalidArgumentError, nextError());
        // "InternalStorage" is rejected as a region name.
        client.createNamespace("InternalStorage", NS, created);
        assertEquals(ErrorCode.InvalidArgumentError, nextError());
        // A long value fails with UnsupportedData, while int, boolean and String values are
        // accepted.
        client.put(REGION, NS, "big", 1L, put, null);
        assertEquals(ErrorCode.UnsupportedData, nextError());
        // Without the device's key store no region can be opened.
        Security.removeProvider("AndroidKeyStore");
        client.createNamespace("Garden", NS, created);
        assertEquals(ErrorCode.EncryptionError, nextError());

        // After disconnect, calls still answer through their callbacks, with ConnectionError
        // instead of an exception.
        client.disconnect();
        client.put(REGION, NS, "name", "lamp", put, null);
        assertEquals(ErrorCode.ConnectionError, nextError());
        client.contains(REGION, NS, "name", contains);
        assertEquals(ErrorCode.ConnectionError, nextError());
    }
}
