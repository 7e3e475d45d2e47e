/*
 * Defines the binder contract between package manager clients and the service that serves package
 * resources, package states and state subscriptions. A client gets a Proxy through asInterface.
 * Each Proxy method writes the interface token and its arguments into a parcel, blocks in transact
 * and checks the reply with readException. On the service side, Stub.onTransact reads the
 * arguments back in the same order, turns each callback binder into its typed interface with that
 * interface's asInterface and calls the abstract method. Only subscribe returns a value, and the
 * other calls return nothing.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the package manager service: it serves package resources and states to clients.
 */
public interface IPackageManager extends IInterface {
    /**
     * Connects the client; the callback is told at once.
     */
    void connect(String clientId, IConnectionCallback connectionCallback) throws RemoteException;

    /**
     * Disconnects the client and releases its data store connection.
     */
    void disconnect(String clientId) throws RemoteException;

    /**
     * Sends a resource of a package as a file descriptor; a blank resourceUri asks for the default document.
     */
    void getResource(String authority, String packageId, String resourceUri, String clientId, IGetResourceCallback callback) throws RemoteException;

    /**
     * Sends the state of a package.
     */
    void getState(String clientId, String packageUri, IGetStateCallback getStateCallback) throws RemoteException;

    /**
     * Subscribes a listener to the state changes of a package.
     * @return the subscription id, or -1 on failure
     */
    int subscribe(String clientId, String packageUri, IStateListener stateListener) throws RemoteException;

    /**
     * Removes a subscription.
     */
    void unsubscribe(String clientId, int subscriptionId, IUnsubscribeResultCallback unsubscribeResultCallback) throws RemoteException;

    /**
     * Disconnects the client when the given binder dies.
     */
    void registerProcessDeath(IBinder clientDeathListener, String clientId) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IPackageManager {

        /**
         * The interface token that starts each call parcel, and Stub.onTransact refuses a parcel
         * that carries another token.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.packagemanager.model.java.IPackageManager";
        /**
         * Seven consecutive codes from FIRST_CALL_TRANSACTION, one per method in declaration
         * order. Proxy sends and Stub switches on the same constants, so they must stay paired.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getResource = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerProcessDeath = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this Stub to callers in the
            // same process, so their calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a same-process binder and a
         * Proxy for a remote one.
         */
        public static IPackageManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPackageManager) {
                return (IPackageManager) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the interface query with the token, without invoking any method.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_connect: {
                    // Checked before any argument is read, so a parcel with a different token
                    // throws SecurityException and connect never runs.
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    // A null binder in the parcel gives a null callback, because asInterface
                    // returns null for null.
                    IConnectionCallback connectionCallback = IConnectionCallback.Stub.asInterface(data.readStrongBinder());
                    this.connect(clientId, connectionCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    this.disconnect(clientId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getResource: {
                    data.enforceInterface(DESCRIPTOR);
                    String authority = data.readString();
                    String packageId = data.readString();
                    String resourceUri = data.readString();
                    // Read in the exact order Proxy.getResource wrote them: authority, packageId,
                    // resourceUri, then clientId. All four are strings, so a mismatch would not
                    // fail but would silently pass values to the wrong parameters.
                    String clientId = data.readString();
                    // The callback binder comes last and is wrapped in a Proxy when it lives in
                    // another process, so getResource can answer through it.
                    IGetResourceCallback callback = IGetResourceCallback.Stub.asInterface(data.readStrongBinder());
                    this.getResource(authority, packageId, resourceUri, clientId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    String packageUri = data.readString();
                    IGetStateCallback getStateCallback = IGetStateCallback.Stub.asInterface(data.readStrongBinder());
                    this.getState(clientId, packageUri, getStateCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    String packageUri = data.readString();
                    IStateListener stateListener = IStateListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.subscribe(clientId, packageUri, stateListener);
                    reply.writeNoException();
                    // subscribe is the only call with a return value. It is written after the
                    // no-error header, and Proxy.subscribe reads it after readException in the
                    // same order.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String clientId = data.readString();
                    // The subscription id travels as a plain int between the client id and the
                    // callback binder.
                    int subscriptionId = data.readInt();
                    IUnsubscribeResultCallback unsubscribeResultCallback = IUnsubscribeResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.unsubscribe(clientId, subscriptionId, unsubscribeResultCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerProcessDeath: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a raw IBinder with no asInterface conversion, so any binder the
                    // client sends is accepted. Unlike in the other calls, it comes before the
                    // client id in the parcel.
                    IBinder clientDeathListener = data.readStrongBinder();
                    String clientId = data.readString();
                    this.registerProcessDeath(clientDeathListener, clientId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the seven above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IPackageManager {
            /**
             * The remote service binder, and every Proxy call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void connect(String clientId, IConnectionCallback connectionCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    // Sends the callback's binder, or null when no callback is given. A Stub-based
                    // callback passes the Stub itself, which the service can then call back across
                    // processes.
                    _data.writeStrongBinder(connectionCallback != null ? connectionCallback.asBinder() : null);
                    // Flags 0 makes this synchronous, so the client thread blocks until the
                    // service's onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, such as the
                    // SecurityException from a token mismatch.
                    _reply.readException();
                } finally {
                    // Recycled in finally, reply first, so both pooled parcels go back even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect(String clientId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getResource(String authority, String packageId, String resourceUri, String clientId, IGetResourceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(authority);
                    _data.writeString(packageId);
                    // resourceUri may be null. writeString encodes null, so the Stub reads back
                    // null rather than an empty string.
                    _data.writeString(resourceUri);
                    _data.writeString(clientId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getResource, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getState(String clientId, String packageUri, IGetStateCallback getStateCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    _data.writeString(packageUri);
                    _data.writeStrongBinder(getStateCallback != null ? getStateCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int subscribe(String clientId, String packageUri, IStateListener stateListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    _data.writeString(packageUri);
                    _data.writeStrongBinder(stateListener != null ? stateListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_subscribe, _data, _reply, 0);
                    // The exception check must come before readInt, because the service writes the
                    // no-error header ahead of the subscription id.
                    _reply.readException();
                    // A -1 here is an ordinary return, not an exception, so callers must check the
                    // value. It is read inside try, so the reply is recycled only after the value
                    // has been taken.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(String clientId, int subscriptionId, IUnsubscribeResultCallback unsubscribeResultCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    // Written between clientId and the callback binder, to match the read order in
                    // Stub.onTransact.
                    _data.writeInt(subscriptionId);
                    _data.writeStrongBinder(unsubscribeResultCallback != null ? unsubscribeResultCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerProcessDeath(IBinder clientDeathListener, String clientId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Passed as the raw binder, not a typed interface. writeStrongBinder accepts
                    // null, and a null reaches the service as null.
                    _data.writeStrongBinder(clientDeathListener);
                    _data.writeString(clientId);
                    mRemote.transact(Stub.TRANSACTION_registerProcessDeath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                // Returns the token locally, without a transaction to the service.
                return DESCRIPTOR;
            }
        }
    }
}
