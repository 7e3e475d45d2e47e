/*
 * Checks the data-store sync path from start to finish. ExecuteCommands directives handled by the
 * sync service write into the store that DataStoreService serves over its binder. An invalid
 * command instead leads to a single ExecutionError event. Each test starts with newProcess and
 * sends directives with sendDirective, then reads values back through a bound IDataStore or runs
 * the pending event jobs. get turns callback-style calls into returned values. EventServiceDown
 * lets a test run the event job while the event service reports itself unavailable.
 */
package com.amazon.alexa.datastore.syncagent;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.newProcess;
import static com.amazon.alexa.datastore.AsAndroid.pendingJobs;
import static com.amazon.alexa.datastore.AsAndroid.provide;
import static com.amazon.alexa.datastore.AsAndroid.runEventJobs;
import static com.amazon.alexa.datastore.AsAndroid.runJob;
import static com.amazon.alexa.datastore.AsAndroid.sendDirective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.event.EventClient;
import amazon.speech.simclient.event.EventMetadata;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Pair;

import com.amazon.alexa.datastore.event.client.utils.EventClientWrapper;
import com.amazon.alexa.datastore.event.client.utils.EventJobService;
import com.amazon.alexa.datastore.service.DataStoreService;
import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCGetResultCallback;
import com.amazon.alexa.datastore.service.client.IPCParcelableObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DataStoreSyncReceiverTest {
    /**
     * The client name passed on every read; the directive's own clientId is c1.
     */
    private static final String CLIENT = "cloud";

    @Before
    public void setUp() throws Exception {
        // Each test starts with newProcess, so it begins from its own process state.
        newProcess();
    }

    private static String directive(String... commands) {
        // Builds an ExecuteCommands payload for region r1 and client c1 from raw JSON command
        // objects joined with commas.
        return "{\"region\":\"r1\",\"clientId\":\"c1\",\"commands\":[" + String.join(",", commands) + "]}";
    }

    /** Binds DataStoreService as another app does and returns its binder API. */
    private static IDataStore bindDataStore() {
        return IDataStore.Stub.asInterface(provide(new Intent("com.amazon.alexa.datastore.datastoreservice.bind")
                .setPackage(app().getPackageName()), DataStoreService.class));
    }

    /** The value that a get call answers, or its IPCDataStoreError. */
    private interface Get {
        /**
         * A single binder call that answers through the given callback.
         */
        void call(IPCGetResultCallback callback) throws RemoteException;
    }

    /**
     * Returns result[0] right after the call, so it needs the callback to have run by then;
     * otherwise it returns null. A success gives the stored object and a failure gives the
     * IPCDataStoreError itself.
     */
    private static Object get(Get get) throws RemoteException {
        final Object[] result = new Object[1];
        get.call(new IPCGetResultCallback.Stub() {
            @Override public void onSuccess(IPCParcelableObject value) { result[0] = value.getObject(); }
            @Override public void onFailure(IPCDataStoreError error) { result[0] = error; }
        });
        return result[0];
    }

    @Test
    public void directiveWritesWhatTheDataStoreServiceReadsAndRemovesIt() throws Exception {
        final DataStoreSyncService sync = sendDirective("ExecuteCommands", directive(
                "{\"type\":\"PutNamespace\",\"namespace\":\"ns\"}",
                "{\"type\":\"PutObject\",\"namespace\":\"ns\",\"key\":\"k1\",\"value\":\"v1\"}",
                "{\"type\":\"PutObject\",\"namespace\":\"ns\",\"key\":\"k2\",\"value\":7}"));
        // The sync service must have run in the foreground with notification id 1099.
        assertEquals(1099, shadowOf(sync).getLastForegroundNotificationId());

        final IDataStore store = bindDataStore();
        // Values keep their JSON types: v1 comes back as a String and 7 as an int.
        assertEquals("v1", get(cb -> store.getString_v1("r1", "ns", CLIENT, null, "k1", cb)));
        assertEquals(7, get(cb -> store.getInt_v1("r1", "ns", CLIENT, null, "k2", cb)));
        // getAllNamespaces answers with an Object[] that holds only the namespace made by
        // PutNamespace.
        assertEquals(Arrays.asList("ns"),
                Arrays.asList((Object[]) get(cb -> store.getAllNamespaces("r1", CLIENT, null, cb))));

        // A second directive removes k1 alone.
        sendDirective("ExecuteCommands", directive("{\"type\":\"RemoveObject\",\"namespace\":\"ns\",\"key\":\"k1\"}"));

        final Object removed = get(cb -> store.getString_v1("r1", "ns", CLIENT, null, "k1", cb));
        // A removed key fails with DataNotFoundError instead of answering null.
        assertEquals(IPCDataStoreError.ErrorCode.DataNotFoundError, ((IPCDataStoreError) removed).getErrorCode());
        // The other key of the same namespace is untouched by the removal.
        assertEquals(7, get(cb -> store.getInt_v1("r1", "ns", CLIENT, null, "k2", cb)));
        // Directives that succeed leave no event job pending.
        assertTrue(pendingJobs(EventJobService.class).isEmpty());
    }

    /** The event job while the platform's event service is down. */
    public static class EventServiceDown extends EventJobService {
        /**
         * Overridden so that the job's client always reports the event service as unavailable.
         */
        @Override
        public EventClientWrapper createClient() {
            return new EventClientWrapper(getApplicationContext()) {
                @Override public boolean isEventServiceAvailable() { return false; }
            };
        }
    }

    @Test
    public void invalidKeySendsOneExecutionErrorEvent() {
        // The space in the key makes the command invalid.
        sendDirective("ExecuteCommands", directive(
                "{\"type\":\"PutObject\",\"namespace\":\"ns\",\"key\":\"bad key\",\"value\":\"v1\"}"));
        // While the event service is down the job is kept, and the event is sent when it runs again.
        runJob(EventServiceDown.class, pendingJobs(EventJobService.class).get(0));
        // The run with the unavailable service delivers nothing.
        assertTrue(EventClient.DELIVERED.isEmpty());

        // runEventJobs runs the kept job with the normal client and returns what was delivered,
        // which must be one event.
        final List<Pair<EventMetadata, String>> delivered = runEventJobs();
        assertEquals(1, delivered.size());
        final EventMetadata event = delivered.get(0).first;
        assertEquals("Alexa.DataStore", event.mNamespace);
        assertEquals("ExecutionError", event.mName);
        // The event id must be a UUID in canonical form: parsing it and printing it back gives the
        // same string.
        assertEquals(event.mId, UUID.fromString(event.mId).toString());
        // The payload carries the directive's region and clientId along with the error type and
        // message.
        assertEquals("{\"region\":\"r1\",\"clientId\":\"c1\",\"type\":\"VALIDATION_ERROR\","
                + "\"message\":\"Invalid key in the directive payload\"}", delivered.get(0).second);
        // Once the event is delivered, the job is no longer pending.
        assertTrue(pendingJobs(EventJobService.class).isEmpty());
    }
}
