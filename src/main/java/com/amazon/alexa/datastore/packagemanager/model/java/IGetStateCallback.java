/*
 * Returns the state of a package across a binder boundary, as either onSuccess with a parcelable
 * object or onFailure with an int code and a message. Stub is the receiving end: onTransact checks
 * the token, reads the arguments back in the order they were written and calls the implementation.
 * Proxy is the sending end that asInterface hands out for a remote binder. Each call writes the
 * token and the arguments, blocks in transact, then calls readException so that an error raised by
 * the receiver shows up here as an exception.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback interface which is used by the IPackageManager to send the state of a package.
 */
public interface IGetStateCallback extends IInterface {
    /**
     * Called with the state of the package, e.g. INSTALLED.
     */
    void onSuccess(IParcelableObject state) throws RemoteException;

    /**
     * Called when the operation fails.
     * @param errorCode an ErrorCode code or a DataStoreError code
     * @param errorMessage the error message
     */
    void onFailure(int errorCode, String errorMessage) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IGetStateCallback {

        /**
         * The token that every call starts with. enforceInterface rejects a parcel whose token
         * differs, so the string must match on both ends.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.packagemanager.model.java.IGetStateCallback";
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * onFailure sits one code above onSuccess, and Proxy writes and Stub switches on these
         * same values.
         */
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaching itself means a same-process caller of asInterface gets this Stub directly,
            // so its calls run as plain method calls.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a same-process binder and a
         * Proxy for a remote one.
         */
        public static IGetStateCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IGetStateCallback) {
                return (IGetStateCallback) iInterface;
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
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Mirrors the flag that Proxy.onSuccess writes: 0 gives a null state, and any
                    // other value is followed by the object's fields, which CREATOR reads.
                    IParcelableObject state = data.readInt() != 0 ? IParcelableObject.CREATOR.createFromParcel(data) : null;
                    this.onSuccess(state);
                    // The reply holds only the no-error header, since onSuccess returns nothing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    String errorMessage = data.readString();
                    this.onFailure(errorCode, errorMessage);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IGetStateCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(IParcelableObject state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a non-null state is written as int 1 followed by its own
                    // fields, and a null state as int 0 alone.
                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A synchronous call with flags 0, so the thread waits for the receiver to
                    // finish.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The code goes before the message because Stub.onTransact reads them in this
                    // order, and swapping them would misread the parcel.
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Released in finally so the parcels go back to the pool on success and on
                    // failure.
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
