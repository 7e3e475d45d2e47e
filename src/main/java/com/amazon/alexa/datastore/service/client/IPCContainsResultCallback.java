/*
 * Defines a Binder callback through which a remote data store reports the result of a contains
 * check: onSuccess with a boolean, or onFailure with an IPCDataStoreError. The receiving side
 * subclasses Stub and passes it across processes. The sending side wraps the IBinder it gets with
 * asInterface, which gives it a Proxy. The Proxy packs each call into a Parcel and sends it with
 * transact, and Stub.onTransact unpacks it by transaction code and runs the local method. Both
 * ends must agree on DESCRIPTOR, the transaction codes and the order of values in each Parcel.
 */
package com.amazon.alexa.datastore.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback interface which is used by the IDataStore to notify the client about the result of contains operation
 */
public interface IPCContainsResultCallback extends IInterface {
    /**
     * Called when the operation is successful.
     *
     * @param contains the boolean result returned from the operation
     */
    void onSuccess(boolean contains) throws RemoteException;

    /**
     * Called when the operation is unsuccessful.
     * @param  ipcDataStoreError the error encountered
     */
    void onFailure(IPCDataStoreError ipcDataStoreError) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IPCContainsResultCallback {

        /**
         * Interface token that the Proxy writes first and that enforceInterface checks in
         * onTransact, so a Parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.service.client.IPCContainsResultCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so onSuccess is the first user code and
         * onFailure the second.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when
            // caller and callee share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCContainsResultCallback asInterface(IBinder binder) {
            // A null binder gives a null callback rather than a Proxy around null.
            if (binder == null) {
                return null;
            }
            IInterface iInterface =
                    binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned and calls run directly; otherwise
            // every call goes through a Proxy and transact.
            if (iInterface != null && iInterface instanceof IPCContainsResultCallback) {
                return (IPCContainsResultCallback) iInterface;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any nonzero value is read as true.
                    this.onSuccess(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether an error object follows: 0 yields a null error
                    // without reading further, nonzero builds one with IPCDataStoreError.CREATOR.
                    this.onFailure(data.readInt() != 0 ? IPCDataStoreError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

            }
            // Unknown codes fall through to Binder's default handling, which returns false for
            // them.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IPCContainsResultCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(boolean contains) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((contains ? 1 : 0));
                    // Flags 0 makes the call wait for the remote onTransact to finish;
                    // readException then rethrows any exception the remote side wrote into the
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both Parcels are recycled in finally, so they go back to the pool even when
                    // transact throws.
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
                    if (ipcDataStoreError != null) {
                        _data.writeInt(1);
                        ipcDataStoreError.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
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
