/*
 * Tests DataStoreExtensionService by sending JSON messages as SEND transactions and reading what
 * the service sends back to the Client binder. setUp binds the service and opens a connection with
 * CONNECT. Helpers build Register and Command messages, and next() waits for the serial executor
 * before taking one reply, so each assertion consumes the service's messages in the order they
 * were sent. A client must register before its commands get answers, and every command helper
 * speaks as client 7.
 */
package com.amazon.alexa.datastore.apl.extension;

import static com.amazon.alexa.datastore.AsAndroid.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.alexa.android.extension.discovery.L2_IRemoteClient;
import com.amazon.alexa.datastore.AsAndroid;
import com.amazon.alexa.datastore.service.DataStoreService;
import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.stubs.InMemoryStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binds DataStoreExtensionService and talks to it as an extension client in another process would:
 * L2_IRemoteService transactions on the bound binder, answers on an L2_IRemoteClient. The service's
 * AsyncTasks run on the platform's serial executor; settle() waits until those queued so far are done.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreExtensionServiceTest {
    /**
     * Token written first in each transaction; a different value makes the service reject the
     * call.
     */
    private static final String SERVICE = "com.amazon.alexa.android.extension.discovery.L2_IRemoteService";
    /**
     * Transaction codes passed to transact. call() writes each code's arguments in order, for
     * example CONNECT takes the client binder and a string, and FOCUS_LOST takes the connection id
     * and the client id.
     */
    private static final int CONNECT = 21, CLOSED = 31, SEND = 61, FOCUS_LOST = 52, FOCUS_GAINED = 53, EXIT = 91;
    /**
     * Params shared by every command and by changed(), so each expected ObjectChanged event names
     * the same object. Tests append a value fragment starting with a comma.
     */
    private static final String OBJECT = "\"region\":\"r\",\"namespace\":\"ns\",\"key\":\"k\"";
    private static final String REGISTERED = "{\"method\":\"RegisterSuccess\",\"uri\":\"alexaext:datastore:10\"}";
    /**
     * %s is the uri's tail. "datastore:10" matches REGISTERED and is accepted, while "weather:20"
     * is refused.
     */
    private static final String REGISTER = "{\"method\":\"Register\",\"version\":\"1.0\",\"uri\":\"alexaext:%s\"}";

    /** An extension client: the id of its connection and each message it is sent, as "clientID message". */
    static class Client extends L2_IRemoteClient.Stub {
        /**
         * This stays 0 until the service calls L2_connectionAccepted, and its value becomes the
         * connection id used by FOCUS and EXIT calls.
         */
        volatile int connection;
        /**
         * Replies queue here in arrival order. poll() in next() returns null when nothing arrived,
         * which is how tests assert that there was no answer.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public void L2_connectionAccepted(int connectionID) {
            connection = connectionID;
        }

        @Override
        public void L2_receive(int clientID, String message) {
            received.add(clientID + " " + message);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Client client = new Client();
    private IBinder extension;

    @Before
    public void setUp() throws Exception {
        // The runtime stand-in keeps its clients in static state that outlives a test; each test opens connection 1.
        DataStoreExtensionNativeRuntimeClient.deregisterConnection(1, null);
        extension = bind(DataStoreExtensionService.class);
        // Opens the connection with the client's binder and an empty JSON object, before any test
        // sends messages.
        call(CONNECT, client, "{}");
    }

    @Test
    public void connectsAndRegisters() throws Exception {
        assertTrue(client.connection > 0);
        send(7, String.format(REGISTER, "datastore:10"));
        assertEquals("7 " + REGISTERED, next());
        // Another extension's uri: refused, and the client is not registered.
        send(8, String.format(REGISTER, "weather:20"));
        assertTrue(next().startsWith("8 {\"method\":\"RegisterFailure\",\"message\":"));
        send(8, "{\"method\":\"Command\",\"id\":1,\"name\":\"GetObject\",\"params\":{" + OBJECT + "}}");
        // A client whose Register was refused gets no reply at all, not even a failure.
        assertNull(next());
    }

    @Test
    public void putsGetsAndRemovesAnObject() throws Exception {
        register(7);
        command(1, "PutObject", ",\"value\":\"v\"");
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":1}", next());
        command(2, "GetObject", "");
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":2,\"result\":\"v\"}", next());
        command(3, "RemoveObject", "");
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":3}", next());
        command(4, "GetObject", "");
        // Only the prefix is checked, since the failure message is not fixed here.
        assertTrue(next().startsWith("7 {\"method\":\"CommandFailure\",\"id\":4,"));
    }

    @Test
    public void failsACommandWithAValueThatIsNoIntegerOrWithoutItsObject() throws Exception {
        register(7);
        // 180.9 is not an integer.
        command(1, "PutObject", ",\"value\":180.9");
        // 3000000000 is above the int maximum of 2147483647.
        command(2, "PutObject", ",\"value\":3000000000");
        // These params lack the namespace.
        send(7, "{\"method\":\"Command\",\"id\":3,\"name\":\"GetObject\",\"params\":{\"region\":\"r\",\"key\":\"k\"}}");
        for (int id = 1; id <= 3; id++) {
            assertTrue(next().startsWith("7 {\"method\":\"CommandFailure\",\"id\":" + id + ","));
        }
        // None of the failed puts stored anything, so the object is still absent.
        command(4, "GetObject", "");
        assertTrue(next().startsWith("7 {\"method\":\"CommandFailure\",\"id\":4,"));
    }

    @Test
    public void getsAValueWrittenThroughTheDataStoreService() throws Exception {
        // Another app's write: IDataStore through its binder proxy, on the bound DataStoreService.
        final IDataStore dataStore = IDataStore.Stub.asInterface(bind(DataStoreService.class));
        final String[] put = {null};
        // Region r, namespace ns and key k match OBJECT. put[0] is read right after this call with
        // no settle(), so the test relies on the callback having run before putInt returns.
        dataStore.putInt("r", "ns", "app", "", "k", 42, 0, "", "", "", new IPCPutResultCallback.Stub() {
            @Override
            public void onSuccess() {
                put[0] = "success";
            }

            @Override
            public void onFailure(IPCDataStoreError error) {
                put[0] = "failure";
            }
        });
        assertEquals("success", put[0]);
        register(7);
        command(1, "GetObject", "");
        // The stored int comes back as a JSON number, not a string.
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":1,\"result\":42}", next());
    }

    @Test
    public void watchesAnObjectUntilUnwatched() throws Exception {
        register(7);
        command(1, "WatchObject", "");
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":1}", next());
        command(2, "PutObject", ",\"value\":true");
        // While watching, the ObjectChanged event arrives before the PutObject command's own
        // success.
        assertEquals("7 " + changed("true"), next());
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":2}", next());
        command(3, "UnwatchObject", "");
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":3}", next());
        command(4, "PutObject", ",\"value\":false");
        // After UnwatchObject, a put gets only its success and no event.
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":4}", next());
        assertNull(next());
    }

    @Test
    public void focusLostPausesAndFocusGainedResumesTheClient() throws Exception {
        register(7);
        command(1, "WatchObject", "");
        next();
        call(FOCUS_LOST, client.connection, 7);
        command(2, "PutObject", ",\"value\":\"while paused\"");
        // While paused, the change is not sent.
        assertEquals("7 {\"method\":\"CommandSuccess\",\"id\":2}", next());
        assertNull(next());
        call(FOCUS_GAINED, client.connection, 7);
        // Regaining focus delivers the change held while paused.
        assertEquals("7 " + changed("\"while paused\""), next());
    }

    @Test
    public void exitAndAClosedConnectionDropTheClient() throws Exception {
        register(7);
        register(8);
        // EXIT drops client 7, so its later command gets no answer.
        call(EXIT, client.connection, 7);
        command(1, "GetObject", "");
        assertNull(next());
        // Client 8 is still registered; once its connection closes it no longer watches the object.
        send(8, "{\"method\":\"Command\",\"id\":2,\"name\":\"WatchObject\",\"params\":{" + OBJECT + "}}");
        assertEquals("8 {\"method\":\"CommandSuccess\",\"id\":2}", next());
        call(CLOSED, client, "closed");
        // Waits for the work done on close before looking into the store directly.
        settle();
        // Subscriptions are kept under "connectionID:clientID", for example "1:8". False means
        // nothing was left to remove because closing already removed it.
        assertFalse(InMemoryStore.open(app.getApplicationInfo().dataDir, null)
                .removeSubscriptions(client.connection + ":8"));
    }

    @Test
    public void ignoresAMessageThatIsNotRegisterOrCommand() throws Exception {
        register(7);
        // The fields of a valid command are present, so only the unknown method causes the
        // silence.
        send(7, "{\"method\":\"Other\",\"id\":1,\"name\":\"GetObject\",\"params\":{" + OBJECT + "}}");
        assertNull(next());
    }

    private void register(int clientID) throws Exception {
        send(clientID, String.format(REGISTER, "datastore:10"));
        // The Register reply is consumed here so later next() calls see only command replies.
        assertEquals(clientID + " " + REGISTERED, next());
    }

    private void command(int id, String name, String value) throws Exception {
        // value goes inside params right after OBJECT, so it must be empty or begin with a comma.
        send(7, "{\"method\":\"Command\",\"id\":" + id + ",\"name\":\"" + name + "\",\"params\":{" + OBJECT + value + "}}");
    }

    private void send(int clientID, String message) throws Exception {
        call(SEND, client, clientID, message);
    }

    private static String changed(String value) {
        // value is raw JSON, so a string must carry its own quotes, as in "\"while paused\"".
        return "{\"method\":\"Event\",\"name\":\"ObjectChanged\",\"params\":{" + OBJECT + ",\"value\":" + value + "}}";
    }

    /** The next message the client was sent once the service's queued work is done, or null. */
    private String next() throws InterruptedException {
        // poll() does not block, so queued AsyncTasks must finish first or their replies would be
        // missed.
        settle();
        return client.received.poll();
    }

    /** One L2_IRemoteService transaction, its arguments written in order as the caller's proxy writes them. */
    private void call(int code, Object... arguments) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE);
            for (Object argument : arguments) {
                // Arguments are written by runtime type: Integer with writeInt, String with
                // writeString, and anything else is cast to IBinder, as the Client is.
                if (argument instanceof Integer) {
                    data.writeInt((Integer) argument);
                } else if (argument instanceof String) {
                    data.writeString((String) argument);
                } else {
                    data.writeStrongBinder((IBinder) argument);
                }
            }
            // transact returns false for a code the service does not handle, which catches a wrong
            // code.
            assertTrue(extension.transact(code, data, reply, 0));
            // Rethrows an exception that the service wrote into the reply.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Binds a service of the app as a client in another process would, and returns its binder. */
    private IBinder bind(Class<? extends Service> service) {
        // Binding by explicit class name, with the app's signatures and the parcel-only binder
        // that provide() sets up.
        return AsAndroid.provide(new Intent().setClassName(app, service.getName()), service);
    }
}
