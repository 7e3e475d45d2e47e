/*
 * Defines a Binder listener that a client registers so the data store can tell it when an item
 * expires, or report a store error. The client subclasses Stub and hands it over. The store side
 * gets a Proxy from asInterface, whose methods write the token, a presence flag and the parcelled
 * object, then call transact. On the client, onTransact reads them back in the same order and
 * calls onDataExpired or onFailure. Each object argument may be null and is sent as a lone 0 flag.
 */
package com.amazon.alexa.datastore.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *  The interface which is used for the client to register for the expiry listener
 */
public interface IPCDataExpiryListener extends IInterface {
    /**
     * Called when the data is expired.
     *
     * @param ipcParcelableObject the data that has expired
     */
    void onDataExpired(IPCParcelableObject ipcParcelableObject) throws RemoteException;

    /**
     * Called when there is an error in the data store.
     *
     * @param ipcDataStoreError  the error encountered
     */
    void onFailure(IPCDataStoreError ipcDataStoreError) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IPCDataExpiryListener {

        /**
         * Token checked on every incoming call; a Parcel carrying a different token is refused by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.service.client.IPCDataExpiryListener";
        /**
         * onDataExpired takes the first call code and onFailure the next, matching the order the
         * Proxy uses.
         */
        static final int TRANSACTION_onDataExpired = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Binding the descriptor to this object allows asInterface to return it directly
            // within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCDataExpiryListener asInterface(IBinder binder) {
            // Returns null for a null binder so callers can detect a missing listener.
            if (binder == null) {
                return null;
            }
            IInterface iInterface =
                    binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check confirms the local object really implements this listener
            // before the cast.
            if (iInterface != null && iInterface instanceof IPCDataExpiryListener) {
                return (IPCDataExpiryListener) iInterface;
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
                case TRANSACTION_onDataExpired:
                    data.enforceInterface(DESCRIPTOR);
                    // A nonzero flag rebuilds the expired item with IPCParcelableObject.CREATOR; a
                    // 0 flag passes null to onDataExpired.
                    this.onDataExpired(data.readInt() != 0 ? IPCParcelableObject.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence-flag scheme as above, with IPCDataStoreError as the object
                    // type.
                    this.onFailure(data.readInt() != 0 ? IPCDataStoreError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

            }
            // Codes this listener does not know are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IPCDataExpiryListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDataExpired(IPCParcelableObject ipcParcelableObject) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For a non-null item it writes 1 and then the object's fields; a null item is
                    // sent as 0 alone, which the Stub turns back into null.
                    if (ipcParcelableObject != null) {
                        _data.writeInt(1);
                        ipcParcelableObject.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous call because flags are 0; readException rethrows an exception
                    // that the listener's onTransact recorded in the reply.
                    mRemote.transact(Stub.TRANSACTION_onDataExpired, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block recycles both Parcels whether or not the transaction
                    // succeeded.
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
                    // The flag must come before the error's fields, because onTransact reads it
                    // first to decide whether to unparcel.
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

            /**
             * Returns the same token the Proxy writes into every call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
