/*
 * Checks that subscribe_v1 takes the old integer notification types and delivers notifications
 * under the store's named types, and that an unknown code fails. Five subscriptions are made on
 * one key, one per code. The key is then put, put again, removed, and put once more with 1 where
 * the earlier puts pass 0. After a 1.5 second sleep, a contains_v1 call on the key is expected to
 * yield DATA_EXPIRED. Only failures and notifications are recorded, so the list holds exactly what
 * the single final assertion names.
 */
package com.amazon.alexa.datastore.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;

import com.amazon.alexa.datastore.service.client.IDataStore;
import com.amazon.alexa.datastore.service.client.IPCDataNotification;
import com.amazon.alexa.datastore.service.client.IPCDataNotificationListener;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError;
import com.amazon.alexa.datastore.service.client.IPCPutResultCallback;
import com.amazon.alexa.datastore.service.client.IPCRemoveResultCallback;
import com.amazon.alexa.datastore.service.client.IPCSubscriptionResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataStoreServiceImplTest {

    @Test
    public void oldNotificationTypesMapToTheStoreTypesAndBack() throws Exception {
        // The service is bound with the intent action that clients use, and its binder is used
        // directly.
        final IDataStore binder = IDataStore.Stub.asInterface(Robolectric.setupService(DataStoreService.class)
                .onBind(new Intent("com.amazon.alexa.datastore.datastoreservice.bind")));
        // A copy-on-write list, so additions from binder callbacks and the final read do not
        // clash.
        final List<String> got = new CopyOnWriteArrayList<>();
        // Successes are ignored on purpose; only failures and notifications go into got.
        final IPCSubscriptionResultCallback subscribed = new IPCSubscriptionResultCallback.Stub() {
            public void onSuccess(String id) { }
            public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode().name()); }
        };
        final IPCDataNotificationListener listener = new IPCDataNotificationListener.Stub() {
            public void onNotification(IPCDataNotification n) { got.add(n.getNotificationType() + " " + n.getModifiedKey()); }
            public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode().name()); }
        };
        final IPCPutResultCallback put = new IPCPutResultCallback.Stub() {
            public void onSuccess() { }
            public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode().name()); }
        };
        // Old codes: 0 inserted, 1 updated, 2 deleted, 3 expired; 9 is none of them.
        for (int oldType : new int[] {0, 1, 2, 3, 9}) {
            // Each subscription is for one type, so each change below is heard once; code 9 yields
            // InvalidNotificationError.
            binder.subscribe_v1("Home", "lights", "app", "token", "k", oldType, false, subscribed, listener);
        }
        // The first put inserts the key and the second updates it.
        binder.putString("Home", "lights", "app", "token", "k", "a", 0, null, null, null, put);
        binder.putString("Home", "lights", "app", "token", "k", "b", 0, null, null, null, put);
        binder.remove_v1("Home", "lights", "app", "token", "k", new IPCRemoveResultCallback.Stub() {
            public void onSuccess() { }
            public void onFailure(IPCDataStoreError e) { got.add(e.getErrorCode().name()); }
        });
        // Only this put passes 1 in that position, and it is the one followed by DATA_EXPIRED.
        binder.putString("Home", "lights", "app", "token", "k", "c", 1, null, null, null, put);
        SystemClock.sleep(1500);
        // The result is not used; the call is made after the sleep and is the step expected to
        // bring the expiry notification.
        binder.contains_v1("Home", "lights", "app", "token", "k");

        // The list follows the call order: the refused subscription first, then inserted, updated,
        // deleted, inserted again and expired.
        assertEquals(Arrays.asList("InvalidNotificationError", "DATA_INSERTED k", "DATA_UPDATED k", "DATA_DELETED k",
                "DATA_INSERTED k", "DATA_EXPIRED k"), got);
    }
}
