/*
 * Defines a Binder callback that reports whether creating a namespace succeeded, with no payload
 * on success and an IPCDataStoreError on failure. A local Stub subclass receives the calls. The
 * remote end obtains a Proxy through asInterface and marshals each call into a Parcel.
 * Stub.onTransact dispatches by transaction code back to onSuccess or onFailure. DESCRIPTOR, the
 * code numbering and the Parcel layout must be the same on both sides for calls to reach the right
 * method.
 */
package com.amazon.alexa.datastore.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback interface which is used by the IDataStore to notify about the result of create namespace operation
 */
public interface IPCCreateNamespaceResultCallback extends IInterface {
    /**
     * Callback which is called when the create namespace call is successful.
     */
    void onSuccess() throws RemoteException;

    /**
     * Callback which is called when the create namespace call fails.
     *
     * @param ipcDataStoreError the error encountered
     */
    void onFailure(IPCDataStoreError ipcDataStoreError) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IPCCreateNamespaceResultCallback {

        /**
         * Written as the interface token by the Proxy and verified by enforceInterface before any
         * argument is read.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.service.client.IPCCreateNamespaceResultCallback";
        /**
         * onSuccess is FIRST_CALL_TRANSACTION and onFailure is one above it; both sides must use
         * the same numbering.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Lets same-process lookups through queryLocalInterface return this Stub instead of a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCCreateNamespaceResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface =
                    binder.queryLocalInterface(DESCRIPTOR);
            // A local match skips marshalling entirely; a foreign binder is wrapped in a new Proxy
            // on each call to asInterface.
            if (iInterface != null && iInterface instanceof IPCCreateNamespaceResultCallback) {
                return (IPCCreateNamespaceResultCallback) iInterface;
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
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Success carries no arguments, so only the interface token is checked before
                    // the call.
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag gives onFailure a null error; a nonzero flag means an
                    // IPCDataStoreError was parcelled right after it.
                    this.onFailure(data.readInt() != 0 ? IPCDataStoreError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IPCCreateNamespaceResultCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the call blocks until the remote side replies
                    // because flags are 0.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(IPCDataStoreError ipcDataStoreError) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets a null error cross the process boundary and arrive as
                    // null.
                    if (ipcDataStoreError != null) {
                        _data.writeInt(1);
                        ipcDataStoreError.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels even if the transaction or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
