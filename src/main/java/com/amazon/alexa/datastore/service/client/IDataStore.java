/*
 * Defines the binder contract of a key-value data store service organised into regions and
 * namespaces. It covers connect and disconnect, namespace and region management, typed puts and
 * gets, removal, expired-data clean-up, subscriptions and registration of client binders for
 * process death. A client wraps the service binder with Stub.asInterface and calls the Proxy,
 * whose start and call helpers write the interface token, the arguments in parameter order and any
 * callback binder, then block on transact. Stub.onTransact checks the token once, reads the
 * arguments in the same order and runs the implementation. For the methods that return boolean it
 * appends a 1 or 0, which Proxy.call turns back into the result; most methods return nothing and
 * deliver results to the passed callback.
 */
package com.amazon.alexa.datastore.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the data store service. Results come back through the IPC callbacks, or
 * as the return value of the blocking calls.
 */
public interface IDataStore extends IInterface {
    /**
     * Subscribes to changes of a key; notifications carry the old type codes.
     */
    void subscribe_v1(String region, String namespace, String clientId, String accessToken, String key, int type, boolean enableFlush, IPCSubscriptionResultCallback subscriptionCallback, IPCDataNotificationListener listener) throws RemoteException;

    /**
     * Subscribes to changes of a key; notifications carry the new type codes and the value.
     */
    void subscribe_v2(String region, String namespace, String clientId, String accessToken, String key, int notificationType, IPCSubscriptionResultCallback subscriptionCallback, IPCNotificationListener listener) throws RemoteException;

    /**
     * Removes a subscription and returns whether it existed.
     */
    boolean unsubscribe_v1(String clientId, String accessToken, String subscriptionId) throws RemoteException;

    /**
     * Removes a subscription and reports the result through the callback.
     */
    void unsubscribe_v2(String clientId, String accessToken, String subscriptionId, IPCUnsubscribeResultCallback callback) throws RemoteException;

    /**
     * Opens a region for a client, with an optional listener for expired data.
     */
    void connect(String clientId, String accessToken, String region, IPCDataExpiryListener dataExpiryListener) throws RemoteException;

    /**
     * Creates a namespace in a region.
     */
    void createNamespace(String clientId, String accessToken, String region, String namespace, IPCCreateNamespaceResultCallback createNamespaceCallback) throws RemoteException;

    /**
     * Stores a String under a key.
     */
    void putString(String region, String namespace, String clientId, String accessToken, String key, String value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException;

    /**
     * Stores an int under a key.
     */
    void putInt(String region, String namespace, String clientId, String accessToken, String key, int value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException;

    /**
     * Stores a boolean under a key.
     */
    void putBoolean(String region, String namespace, String clientId, String accessToken, String key, boolean value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException;

    /**
     * Reads an Integer.
     */
    void getInt_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Reads a Boolean.
     */
    void getBoolean_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Reads a String.
     */
    void getString_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Reads every entry of a namespace.
     */
    void getAll_v1(String region, String namespace, String clientId, String accessToken, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Blocking check whether a key is present.
     */
    boolean contains_v1(String region, String namespace, String clientId, String accessToken, String key) throws RemoteException;

    /**
     * Reads the names of the namespaces of a region.
     */
    void getAllNamespaces(String region, String clientId, String accessToken, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Removes a key.
     */
    void remove_v1(String region, String namespace, String clientId, String accessToken, String key, IPCRemoveResultCallback removeCallback) throws RemoteException;

    /**
     * Removes up to limit expired entries and returns them.
     */
    void deleteExpiredData_v1(String region, String namespace, String clientId, String accessToken, int limit, IPCGetResultCallback callback) throws RemoteException;

    /**
     * Removes a namespace.
     */
    void removeNamespace_v1(String region, String namespace, String clientId, String accessToken, IPCRemoveResultCallback removeCallback) throws RemoteException;

    /**
     * Closes a client's connection to a region.
     */
    void disconnect(String clientId, String region) throws RemoteException;

    /**
     * Blocking removal of a region.
     */
    boolean removeRegion_v1(String clientId, String accessToken, String region) throws RemoteException;

    /**
     * Checks whether a key is present and reports through the callback.
     */
    void contains_v2(String region, String namespace, String clientId, String accessToken, String key, IPCContainsResultCallback containsResultCallback) throws RemoteException;

    /**
     * Removes a region and reports through the callback.
     */
    void removeRegion_v2(String clientId, String accessToken, String region, IPCRemoveResultCallback removeCallback) throws RemoteException;

    /**
     * Deprecated form of getInt_v1 with the default client.
     */
    void getInt(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Deprecated form of getBoolean_v1 with the default client.
     */
    void getBoolean(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Deprecated form of getString_v1 with the default client.
     */
    void getString(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Deprecated form of getAll_v1 with the default client.
     */
    void getAll(String region, String namespace, IPCGetResultCallback getResultCallback) throws RemoteException;

    /**
     * Deprecated form of contains_v1 with the default client.
     */
    boolean contains(String region, String namespace, String key) throws RemoteException;

    /**
     * Deprecated form of remove_v1 with the default client.
     */
    void remove(String region, String namespace, String key, IPCRemoveResultCallback removeCallback) throws RemoteException;

    /**
     * Deprecated form of deleteExpiredData_v1 with the default client.
     */
    void deleteExpiredData(String region, String namespace, int limit, IPCGetResultCallback callback) throws RemoteException;

    /**
     * Deprecated form of removeNamespace_v1 with the default client.
     */
    void removeNamespace(String region, String namespace, IPCRemoveResultCallback removeCallback) throws RemoteException;

    /**
     * Deprecated form of removeRegion_v1.
     */
    boolean removeRegion(String clientId, String region) throws RemoteException;

    /**
     * Deprecated form of subscribe_v1 with the default client.
     */
    void subscribe(String region, String namespace, String key, int type, boolean enableFlush, IPCSubscriptionResultCallback subscriptionCallback, IPCDataNotificationListener listener) throws RemoteException;

    /**
     * Deprecated form of unsubscribe_v1 with the default client.
     */
    boolean unsubscribe(String subscriptionId) throws RemoteException;

    /**
     * Watches a client's binder; on its death its subscriptions are dropped and it is disconnected from the region.
     */
    void registerProcessDeath(IBinder clientDeathListener, String region, String clientId) throws RemoteException;

    /**
     * Watches a client's binder; on its death its subscriptions are dropped.
     */
    void registerProcessDeath_v2(IBinder clientDeathListener, String clientId) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IDataStore {

        /**
         * Each Proxy call writes this token first, and Stub checks it with enforceInterface.
         * Client and service must use the identical string, or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.service.client.IDataStore";
        /**
         * The 35 codes run from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 34 in
         * declaration order, with the deprecated forms numbered after the current ones.
         * onTransact's range check relies on subscribe_v1 being the lowest and
         * registerProcessDeath_v2 the highest. A new method must therefore be numbered after 34,
         * and the upper bound in that check must move with it.
         */
        static final int TRANSACTION_subscribe_v1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_subscribe_v2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unsubscribe_v1 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unsubscribe_v2 = IBinder.FIRST_CALL_TRANSACTION + 3;
        /**
         * connect through removeRegion_v2 take offsets 4 to 21, in the same order as the method
         * declarations above.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_createNamespace = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_putString = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_putInt = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_putBoolean = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * The typed reads getInt_v1, getBoolean_v1 and getString_v1 are offsets 9, 10 and 11. Stub
         * and Proxy both refer to these names, so changing a value changes the wire code on both
         * sides at once.
         */
        static final int TRANSACTION_getInt_v1 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getBoolean_v1 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getString_v1 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getAll_v1 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_contains_v1 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAllNamespaces = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_remove_v1 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_deleteExpiredData_v1 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_removeNamespace_v1 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_removeRegion_v1 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_contains_v2 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_removeRegion_v2 = IBinder.FIRST_CALL_TRANSACTION + 21;
        /**
         * The deprecated forms take offsets 22 to 32. They keep codes separate from the _v1
         * methods they mirror, so each reaches its own implementation.
         */
        static final int TRANSACTION_getInt = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getBoolean = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getAll = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_contains = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_deleteExpiredData = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_removeNamespace = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_removeRegion = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 32;
        /**
         * registerProcessDeath_v2, at offset 34, is the upper bound used by onTransact's range
         * check.
         */
        static final int TRANSACTION_registerProcessDeath = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_registerProcessDeath_v2 = IBinder.FIRST_CALL_TRANSACTION + 34;

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface hand this object straight back to
            // callers in the same process, so those calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself in the same process, and a Proxy otherwise.
         */
        public static IDataStore asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before calling through it.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds an object only when one was attached under this exact
            // descriptor in this process.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDataStore) {
                return (IDataStore) iInterface;
            }
            // Any other binder is wrapped as remote. Whether it serves this interface is checked
            // by the receiving side's enforceInterface on each call.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // On the service side the stub is its own binder, whereas a Proxy returns the remote
            // binder it wraps.
            return this;
        }

        /**
         * Arguments are read in the order the Proxy writes them. A blocking call answers with an int
         * after the exception header, 1 for true.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Interface-name queries are answered with DESCRIPTOR before the token check and the
            // range check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 34 go to Binder's
            // default handling without the parcel being read. Only this interface's codes reach
            // enforceInterface and the switch, and inside that range every code has a case.
            if (code < TRANSACTION_subscribe_v1 || code > TRANSACTION_registerProcessDeath_v2) {
                return super.onTransact(code, data, reply, flags);
            }
            // One check covers every method: if a parcel's leading token is not DESCRIPTOR,
            // enforceInterface throws before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Stays null for the methods that return nothing. Only the six boolean methods set it,
            // and that decides whether a result int follows the exception header.
            Boolean result = null;
            switch (code) {
                case TRANSACTION_subscribe_v1:
                    // Java evaluates arguments left to right, so each read consumes the parcel in
                    // parameter order. These reads must line up with Proxy.subscribe_v1's writes:
                    // five strings, then type as the first int, then enableFlush as the second int
                    // with nonzero meaning true, then the two callback binders.
                    subscribe_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt() != 0, IPCSubscriptionResultCallback.Stub.asInterface(data.readStrongBinder()), IPCDataNotificationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_subscribe_v2:
                    // Unlike subscribe_v1 there is no enableFlush int, so after the five strings
                    // only notificationType is read before the two callback binders.
                    subscribe_v2(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), IPCSubscriptionResultCallback.Stub.asInterface(data.readStrongBinder()), IPCNotificationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unsubscribe_v1:
                    // A blocking call: its boolean goes into result and is written after the
                    // exception header below.
                    result = unsubscribe_v1(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_unsubscribe_v2:
                    // A null callback that the Proxy wrote as a null binder reads back as null,
                    // and asInterface then returns null.
                    unsubscribe_v2(data.readString(), data.readString(), data.readString(), IPCUnsubscribeResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_connect:
                    // The argument order here is clientId, accessToken, region, unlike the data
                    // calls, which start with region.
                    connect(data.readString(), data.readString(), data.readString(), IPCDataExpiryListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_createNamespace:
                    // Reads clientId, accessToken, region and namespace, then the callback, in the
                    // order Proxy.createNamespace writes them.
                    createNamespace(data.readString(), data.readString(), data.readString(), data.readString(), IPCCreateNamespaceResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_putString:
                    // Reads six strings, then ttlInSecond as an int, then metadata, writeOption
                    // and optCondition, and finally the callback.
                    putString(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(), data.readString(), data.readString(), IPCPutResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_putInt:
                    // Two ints in a row: the stored value first, then ttlInSecond. Swapping them
                    // on either side would store the TTL as the value without any error.
                    putInt(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString(), IPCPutResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_putBoolean:
                    // The boolean value travels as an int, nonzero meaning true, followed by
                    // ttlInSecond.
                    putBoolean(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt(), data.readString(), data.readString(), data.readString(), IPCPutResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getInt_v1:
                    // The three typed reads share one layout of five strings and a callback. Only
                    // the code decides which typed getter runs.
                    getInt_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getBoolean_v1:
                    getBoolean_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getString_v1:
                    getString_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getAll_v1:
                    // getAll_v1 has one string fewer than the typed reads because it names no key.
                    getAll_v1(data.readString(), data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_contains_v1:
                    // There is no callback binder: contains_v1 returns its answer through result.
                    result = contains_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_getAllNamespaces:
                    // Reads region, clientId and accessToken, with no namespace, then the
                    // callback.
                    getAllNamespaces(data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_remove_v1:
                    // remove_v1 has the same layout as the typed reads, but with a remove callback
                    // instead of a get callback.
                    remove_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), IPCRemoveResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_deleteExpiredData_v1:
                    // limit is read as an int after the four strings and before the callback.
                    deleteExpiredData_v1(data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeNamespace_v1:
                    // Like remove_v1 without the key string.
                    removeNamespace_v1(data.readString(), data.readString(), data.readString(), data.readString(), IPCRemoveResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_disconnect:
                    // Takes only clientId and region, with no access token and no callback.
                    disconnect(data.readString(), data.readString());
                    break;
                case TRANSACTION_removeRegion_v1:
                    // Blocking removal: three strings in, and the boolean out through result.
                    result = removeRegion_v1(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_contains_v2:
                    // Same layout as contains_v1 plus a callback binder. It returns nothing, and
                    // the answer goes to the callback.
                    contains_v2(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), IPCContainsResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeRegion_v2:
                    // The callback form of removeRegion_v1: the same three strings plus the remove
                    // callback binder.
                    removeRegion_v2(data.readString(), data.readString(), data.readString(), IPCRemoveResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getInt:
                    // The deprecated reads carry only region, namespace and key. No client id or
                    // access token is on the wire.
                    getInt(data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getBoolean:
                    getBoolean(data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getString:
                    getString(data.readString(), data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getAll:
                    // Deprecated getAll reads only region and namespace, then the callback.
                    getAll(data.readString(), data.readString(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_contains:
                    // Deprecated blocking check without a client id or token. Its boolean goes
                    // into result.
                    result = contains(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_remove:
                    // Deprecated remove reads region, namespace and key, then the remove callback.
                    remove(data.readString(), data.readString(), data.readString(), IPCRemoveResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_deleteExpiredData:
                    // Reads two strings, then limit as an int, then the callback.
                    deleteExpiredData(data.readString(), data.readString(), data.readInt(), IPCGetResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeNamespace:
                    removeNamespace(data.readString(), data.readString(), IPCRemoveResultCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeRegion:
                    // Reads just two strings, clientId then region, and answers through result.
                    result = removeRegion(data.readString(), data.readString());
                    break;
                case TRANSACTION_subscribe:
                    // Same tail as subscribe_v1 (type, then enableFlush, then the two binders),
                    // after just region, namespace and key.
                    subscribe(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt() != 0, IPCSubscriptionResultCallback.Stub.asInterface(data.readStrongBinder()), IPCDataNotificationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unsubscribe:
                    // Only the subscription id is read, and the boolean answer goes into result.
                    result = unsubscribe(data.readString());
                    break;
                case TRANSACTION_registerProcessDeath:
                    // The first binder is passed on as it arrives rather than wrapped through
                    // asInterface, followed by region and clientId.
                    registerProcessDeath(data.readStrongBinder(), data.readString(), data.readString());
                    break;
                case TRANSACTION_registerProcessDeath_v2:
                    // Like registerProcessDeath, but with only clientId after the binder.
                    registerProcessDeath_v2(data.readStrongBinder(), data.readString());
                    break;
            }
            // Written only after the method returns normally. If the implementation throws,
            // neither this header nor a result is written here.
            reply.writeNoException();
            if (result != null) {
                // For example, contains returning true writes 1 after the header, and Proxy.call
                // reads it back as true. Void methods add nothing.
                reply.writeInt(result ? 1 : 0);
            }
            // Every code that reached the switch is reported as handled.
            return true;
        }

        /**
         * Runs in the client process. Each method builds a request with start, writes its
         * arguments in parameter order and hands the parcel to call, which owns and recycles it.
         */
        static class Proxy implements IDataStore {
            /**
             * The service binder. asBinder returns it, so passing this proxy on passes the
             * original binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not declared by IDataStore. Returns the token that start writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Every Proxy method begins here so that the interface token is the first thing in the
             * parcel, ahead of the arguments, as enforceInterface expects.
             */
            private Parcel start() {
                // Each parcel obtained here must be passed to call, which recycles it.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Sends the call and waits for the answer; readException rethrows what the service threw.
             */
            private boolean call(int code, Parcel _data) throws RemoteException {
                // Only the reply parcel is obtained here. The request parcel comes from start, and
                // both are recycled in the finally block below.
                Parcel _reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call synchronous. Even methods that report through a
                    // callback block until the service's onTransact has returned.
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // The reply of a void method ends after the exception header, so dataAvail is
                    // 0 and this yields false, which those callers ignore. For a boolean method it
                    // reads the 1 or 0 the Stub appended; a reply ending in 1 yields true.
                    return _reply.dataAvail() > 0 && _reply.readInt() != 0;
                } finally {
                    // Recycling in finally returns both parcels even when transact or
                    // readException throws.
                    _reply.recycle();
                    // The request parcel is recycled here too, so callers must not touch _data
                    // after passing it in.
                    _data.recycle();
                }
            }

            @Override
            public void subscribe_v1(String region, String namespace, String clientId, String accessToken, String key, int type, boolean enableFlush, IPCSubscriptionResultCallback subscriptionCallback, IPCDataNotificationListener listener) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeInt(type);
                _data.writeInt(enableFlush ? 1 : 0);
                // A null callback becomes a null binder, which the Stub turns back into a null
                // callback.
                _data.writeStrongBinder(subscriptionCallback != null ? subscriptionCallback.asBinder() : null);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                // The boolean from call is dropped, because this method's results come through the
                // callbacks.
                call(Stub.TRANSACTION_subscribe_v1, _data);
            }

            @Override
            public void subscribe_v2(String region, String namespace, String clientId, String accessToken, String key, int notificationType, IPCSubscriptionResultCallback subscriptionCallback, IPCNotificationListener listener) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                // No enableFlush int follows here, matching the Stub's reads for subscribe_v2.
                _data.writeInt(notificationType);
                _data.writeStrongBinder(subscriptionCallback != null ? subscriptionCallback.asBinder() : null);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(Stub.TRANSACTION_subscribe_v2, _data);
            }

            @Override
            public boolean unsubscribe_v1(String clientId, String accessToken, String subscriptionId) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(subscriptionId);
                // Returns the 1 or 0 that the Stub wrote after the exception header.
                return call(Stub.TRANSACTION_unsubscribe_v1, _data);
            }

            @Override
            public void unsubscribe_v2(String clientId, String accessToken, String subscriptionId, IPCUnsubscribeResultCallback callback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(subscriptionId);
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // The callback form of unsubscribe_v1. The boolean returned by call is not used
                // here.
                call(Stub.TRANSACTION_unsubscribe_v2, _data);
            }

            @Override
            public void connect(String clientId, String accessToken, String region, IPCDataExpiryListener dataExpiryListener) throws RemoteException {
                Parcel _data = start();
                // clientId leads here, unlike the data calls, which lead with region. The Stub
                // reads in this same order.
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(region);
                _data.writeStrongBinder(dataExpiryListener != null ? dataExpiryListener.asBinder() : null);
                // A null dataExpiryListener is accepted and goes over as a null binder.
                call(Stub.TRANSACTION_connect, _data);
            }

            @Override
            public void createNamespace(String clientId, String accessToken, String region, String namespace, IPCCreateNamespaceResultCallback createNamespaceCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeStrongBinder(createNamespaceCallback != null ? createNamespaceCallback.asBinder() : null);
                // Nothing is returned, and the outcome is left to createNamespaceCallback.
                call(Stub.TRANSACTION_createNamespace, _data);
            }

            @Override
            public void putString(String region, String namespace, String clientId, String accessToken, String key, String value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeString(value);
                // ttlInSecond sits as an int between value and metadata, the position the Stub
                // reads it from.
                _data.writeInt(ttlInSecond);
                _data.writeString(metadata);
                _data.writeString(writeOption);
                _data.writeString(optCondition);
                _data.writeStrongBinder(putCallback != null ? putCallback.asBinder() : null);
                // The method returns nothing: call's boolean is discarded, and putCallback carries
                // the outcome.
                call(Stub.TRANSACTION_putString, _data);
            }

            @Override
            public void putInt(String region, String namespace, String clientId, String accessToken, String key, int value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                // value and ttlInSecond are both ints and are told apart only by position, with
                // value first.
                _data.writeInt(value);
                _data.writeInt(ttlInSecond);
                _data.writeString(metadata);
                _data.writeString(writeOption);
                _data.writeString(optCondition);
                _data.writeStrongBinder(putCallback != null ? putCallback.asBinder() : null);
                call(Stub.TRANSACTION_putInt, _data);
            }

            @Override
            public void putBoolean(String region, String namespace, String clientId, String accessToken, String key, boolean value, int ttlInSecond, String metadata, String writeOption, String optCondition, IPCPutResultCallback putCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                // The boolean is sent as 1 or 0, which the Stub reads back with != 0.
                _data.writeInt(value ? 1 : 0);
                _data.writeInt(ttlInSecond);
                _data.writeString(metadata);
                _data.writeString(writeOption);
                _data.writeString(optCondition);
                _data.writeStrongBinder(putCallback != null ? putCallback.asBinder() : null);
                call(Stub.TRANSACTION_putBoolean, _data);
            }

            @Override
            public void getInt_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                // All keyed calls write region, namespace, clientId, accessToken and key in that
                // order, the order the Stub reads them back.
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                // Nothing is returned here. The service is given the callback binder through which
                // to report the value.
                call(Stub.TRANSACTION_getInt_v1, _data);
            }

            @Override
            public void getBoolean_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                // Same layout as getInt_v1, sent under its own code.
                call(Stub.TRANSACTION_getBoolean_v1, _data);
            }

            @Override
            public void getString_v1(String region, String namespace, String clientId, String accessToken, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                // Same layout as getInt_v1 and getBoolean_v1. Only the code tells the service to
                // read a String.
                call(Stub.TRANSACTION_getString_v1, _data);
            }

            @Override
            public void getAll_v1(String region, String namespace, String clientId, String accessToken, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                // getAll_v1 sends no key, only the four strings and the callback.
                call(Stub.TRANSACTION_getAll_v1, _data);
            }

            @Override
            public boolean contains_v1(String region, String namespace, String clientId, String accessToken, String key) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                // Blocking: the answer comes back in the reply rather than through a callback.
                return call(Stub.TRANSACTION_contains_v1, _data);
            }

            @Override
            public void getAllNamespaces(String region, String clientId, String accessToken, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(clientId);
                // Writes no namespace: only region, clientId and accessToken.
                _data.writeString(accessToken);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                call(Stub.TRANSACTION_getAllNamespaces, _data);
            }

            @Override
            public void remove_v1(String region, String namespace, String clientId, String accessToken, String key, IPCRemoveResultCallback removeCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                _data.writeStrongBinder(removeCallback != null ? removeCallback.asBinder() : null);
                // Writes the same five strings as the typed reads, with a remove callback.
                call(Stub.TRANSACTION_remove_v1, _data);
            }

            @Override
            public void deleteExpiredData_v1(String region, String namespace, String clientId, String accessToken, int limit, IPCGetResultCallback callback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                // limit follows the four strings as an int, the position the Stub reads it from.
                _data.writeInt(limit);
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(Stub.TRANSACTION_deleteExpiredData_v1, _data);
            }

            @Override
            public void removeNamespace_v1(String region, String namespace, String clientId, String accessToken, IPCRemoveResultCallback removeCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeStrongBinder(removeCallback != null ? removeCallback.asBinder() : null);
                // Same as remove_v1 without the key.
                call(Stub.TRANSACTION_removeNamespace_v1, _data);
            }

            @Override
            public void disconnect(String clientId, String region) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(region);
                // disconnect writes no access token and no callback binder.
                call(Stub.TRANSACTION_disconnect, _data);
            }

            @Override
            public boolean removeRegion_v1(String clientId, String accessToken, String region) throws RemoteException {
                // clientId leads in the region-level calls, as it does in connect.
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(region);
                // Returns the Stub's 1 or 0 through call.
                return call(Stub.TRANSACTION_removeRegion_v1, _data);
            }

            @Override
            public void contains_v2(String region, String namespace, String clientId, String accessToken, String key, IPCContainsResultCallback containsResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(key);
                // The callback makes this the non-blocking counterpart of contains_v1, and call's
                // boolean is dropped.
                _data.writeStrongBinder(containsResultCallback != null ? containsResultCallback.asBinder() : null);
                call(Stub.TRANSACTION_contains_v2, _data);
            }

            @Override
            public void removeRegion_v2(String clientId, String accessToken, String region, IPCRemoveResultCallback removeCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(accessToken);
                _data.writeString(region);
                _data.writeStrongBinder(removeCallback != null ? removeCallback.asBinder() : null);
                // The callback form of removeRegion_v1. Call's boolean is not used.
                call(Stub.TRANSACTION_removeRegion_v2, _data);
            }

            @Override
            public void getInt(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                // Deprecated form: only region, namespace and key are written, with no client id
                // or access token.
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                call(Stub.TRANSACTION_getInt, _data);
            }

            @Override
            public void getBoolean(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                call(Stub.TRANSACTION_getBoolean, _data);
            }

            @Override
            public void getString(String region, String namespace, String key, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                call(Stub.TRANSACTION_getString, _data);
            }

            @Override
            public void getAll(String region, String namespace, IPCGetResultCallback getResultCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeStrongBinder(getResultCallback != null ? getResultCallback.asBinder() : null);
                // Deprecated getAll writes only region and namespace before the callback.
                call(Stub.TRANSACTION_getAll, _data);
            }

            @Override
            public boolean contains(String region, String namespace, String key) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                // Deprecated blocking check. The reply's trailing int becomes the result.
                return call(Stub.TRANSACTION_contains, _data);
            }

            @Override
            public void remove(String region, String namespace, String key, IPCRemoveResultCallback removeCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                _data.writeStrongBinder(removeCallback != null ? removeCallback.asBinder() : null);
                // Deprecated remove writes region, namespace and key, then the callback.
                call(Stub.TRANSACTION_remove, _data);
            }

            @Override
            public void deleteExpiredData(String region, String namespace, int limit, IPCGetResultCallback callback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                // limit is written as an int between namespace and the callback.
                _data.writeInt(limit);
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(Stub.TRANSACTION_deleteExpiredData, _data);
            }

            @Override
            public void removeNamespace(String region, String namespace, IPCRemoveResultCallback removeCallback) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeStrongBinder(removeCallback != null ? removeCallback.asBinder() : null);
                call(Stub.TRANSACTION_removeNamespace, _data);
            }

            @Override
            public boolean removeRegion(String clientId, String region) throws RemoteException {
                Parcel _data = start();
                _data.writeString(clientId);
                _data.writeString(region);
                // Only clientId and region are written, with no access token.
                return call(Stub.TRANSACTION_removeRegion, _data);
            }

            @Override
            public void subscribe(String region, String namespace, String key, int type, boolean enableFlush, IPCSubscriptionResultCallback subscriptionCallback, IPCDataNotificationListener listener) throws RemoteException {
                Parcel _data = start();
                _data.writeString(region);
                _data.writeString(namespace);
                _data.writeString(key);
                _data.writeInt(type);
                // enableFlush travels as 1 or 0 after type, matching the Stub's two int reads.
                _data.writeInt(enableFlush ? 1 : 0);
                _data.writeStrongBinder(subscriptionCallback != null ? subscriptionCallback.asBinder() : null);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                // Deprecated subscribe sends no client id or token before type.
                call(Stub.TRANSACTION_subscribe, _data);
            }

            @Override
            public boolean unsubscribe(String subscriptionId) throws RemoteException {
                Parcel _data = start();
                _data.writeString(subscriptionId);
                // The subscription id is the only argument, and the reply's trailing int becomes
                // the result.
                return call(Stub.TRANSACTION_unsubscribe, _data);
            }

            @Override
            public void registerProcessDeath(IBinder clientDeathListener, String region, String clientId) throws RemoteException {
                Parcel _data = start();
                // The listener binder is written first, as it is, before region and clientId.
                _data.writeStrongBinder(clientDeathListener);
                _data.writeString(region);
                _data.writeString(clientId);
                call(Stub.TRANSACTION_registerProcessDeath, _data);
            }

            @Override
            public void registerProcessDeath_v2(IBinder clientDeathListener, String clientId) throws RemoteException {
                Parcel _data = start();
                // Writes the binder first, then clientId only.
                _data.writeStrongBinder(clientDeathListener);
                _data.writeString(clientId);
                // Nothing comes back in the reply, so call returns false, which is ignored.
                call(Stub.TRANSACTION_registerProcessDeath_v2, _data);
            }
        }
    }
}
