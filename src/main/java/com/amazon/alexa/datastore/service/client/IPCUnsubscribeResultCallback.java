/*
 * Defines the binder contract through which the data store reports the result of an unsubscribe to
 * a client, in the same process or in another one. On the calling side, Proxy turns onSuccess and
 * onFailure into parcels sent with a transaction code. On the receiving side, Stub.onTransact
 * reads the parcels back and calls the same method on the real implementation. asInterface decides
 * which side a caller gets, and both sides must agree on DESCRIPTOR, the two codes and the
 * flag-then-parcelable layout of the error.
 */
package com.amazon.alexa.datastore.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback interface which is used by the IDataStore to notify the client about the result of a unsubscribe operation
 */
public interface IPCUnsubscribeResultCallback extends IInterface {
    /**
     * Called when the subscription was removed.
     */
    void onSuccess() throws RemoteException;

    /**
     * Called when the operation is unsuccessful.
     *
     * @param ipcDataStoreError the error encountered
     */
    void onFailure(IPCDataStoreError ipcDataStoreError) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IPCUnsubscribeResultCallback {

        /**
         * Proxy writes this as the interface token of every transaction, and Stub checks it with
         * enforceInterface, which rejects a parcel carrying a different token.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.service.client.IPCUnsubscribeResultCallback";
        /**
         * Proxy and Stub both use these two constants, so the codes must stay as they are.
         * Offsetting from FIRST_CALL_TRANSACTION keeps them clear of system codes such as
         * INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand it back to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself in the same process, and a Proxy otherwise.
         */
        public static IPCUnsubscribeResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object is called directly, with no parcels or transactions.
            if (iInterface instanceof IPCUnsubscribeResultCallback) {
                return (IPCUnsubscribeResultCallback) iInterface;
            }
            // Any other binder belongs to another process, so calls on it are marshalled by Proxy.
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
                    // This answers a query for the interface descriptor and needs no
                    // enforceInterface check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag. A Proxy call with a null error writes 0,
                    // so this passes null, while 1 means an IPCDataStoreError parcel follows.
                    this.onFailure(data.readInt() != 0 ? IPCDataStoreError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IPCUnsubscribeResultCallback {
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
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    // This rethrows an exception the remote side wrote into the reply; after
                    // writeNoException on the Stub side it returns quietly.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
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
                    // The flag written here must match the one Stub.onTransact reads before the
                    // parcelable.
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
