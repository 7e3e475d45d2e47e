/*
 * Defines a binder callback through which a remote process reports install start, success,
 * failure, removal and errors for a subscribed package. Stub runs on the receiving side and Proxy
 * on the calling side. Proxy encodes each call as the interface token followed by its arguments,
 * under a fixed transaction code. Stub.onTransact checks the token, reads the arguments in the
 * same order and calls the abstract method that the receiving process implements. asInterface
 * chooses between the local object and a Proxy, so callers see the same interface either way. Both
 * ends must agree on DESCRIPTOR, the codes and the argument order.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener which is told of the state changes of a subscribed package.
 */
public interface IStateListener extends IInterface {
    /**
     * Called when an install of the package starts.
     */
    void onInstallStart(String packageUri, int subscriptionId) throws RemoteException;

    /**
     * Called when the package is installed.
     */
    void onInstallSuccess(String packageUri, int subscriptionId) throws RemoteException;

    /**
     * Called when an install of the package failed.
     */
    void onInstallFailure(String packageUri, int subscriptionId) throws RemoteException;

    /**
     * Called when the package is removed.
     */
    void onRemoved(String packageUri, int subscriptionId) throws RemoteException;

    /**
     * Called when the operation fails.
     * @param errorCode an ErrorCode code or a DataStoreError code
     * @param errorMessage the error message
     */
    void onFailure(int errorCode, String errorMessage) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IStateListener {

        /**
         * Every Proxy call writes this as its interface token and Stub checks it, so both
         * processes must use the same text. On a mismatch, enforceInterface throws.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.packagemanager.model.java.IStateListener";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order. Stub and Proxy share
         * these constants, and renumbering or reordering them breaks callers built against the old
         * numbers.
         */
        static final int TRANSACTION_onInstallStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onInstallSuccess = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onInstallFailure = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onRemoved = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it within the same process. Such callers then skip the Proxy and
            // the parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a same-process binder and a
         * Proxy for a remote one.
         */
        public static IStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IStateListener) {
                return (IStateListener) iInterface;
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
                    // Answers the framework's interface-name query with DESCRIPTOR without calling
                    // any listener method.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onInstallStart: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read. The reads then follow the Proxy's write order: the string first,
                    // then the int.
                    data.enforceInterface(DESCRIPTOR);
                    String packageUri = data.readString();
                    int subscriptionId = data.readInt();
                    this.onInstallStart(packageUri, subscriptionId);
                    // Proxy's readException expects this empty exception header before it treats
                    // the call as successful.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInstallSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageUri = data.readString();
                    int subscriptionId = data.readInt();
                    this.onInstallSuccess(packageUri, subscriptionId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInstallFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageUri = data.readString();
                    int subscriptionId = data.readInt();
                    this.onInstallFailure(packageUri, subscriptionId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageUri = data.readString();
                    int subscriptionId = data.readInt();
                    this.onRemoved(packageUri, subscriptionId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    // onFailure is the one method here whose int comes before its string, matching
                    // the order the Proxy writes for this code.
                    int errorCode = data.readInt();
                    String errorMessage = data.readString();
                    this.onFailure(errorCode, errorMessage);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this switch does not handle go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IStateListener {
            /**
             * The remote binder that every call transacts on. asBinder returns it, so passing this
             * proxy on passes the original binder.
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
            public void onInstallStart(String packageUri, int subscriptionId) throws RemoteException {
                // Parcels come from a shared pool and are handed back in the finally block. Once
                // recycled, they must not be used.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageUri);
                    _data.writeInt(subscriptionId);
                    // Flag 0 makes this a blocking call. It returns only after the receiving
                    // Stub's onTransact has run and written its reply.
                    mRemote.transact(Stub.TRANSACTION_onInstallStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInstallSuccess(String packageUri, int subscriptionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageUri);
                    _data.writeInt(subscriptionId);
                    // Encoded like onInstallStart. Only the transaction code differs, which routes
                    // the call to onInstallSuccess.
                    mRemote.transact(Stub.TRANSACTION_onInstallSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInstallFailure(String packageUri, int subscriptionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageUri);
                    _data.writeInt(subscriptionId);
                    mRemote.transact(Stub.TRANSACTION_onInstallFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRemoved(String packageUri, int subscriptionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageUri);
                    _data.writeInt(subscriptionId);
                    // Same string-then-int layout as the other package events, sent under the
                    // removal code.
                    mRemote.transact(Stub.TRANSACTION_onRemoved, _data, _reply, 0);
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
                    // The error code is written before the message, the reverse of the package
                    // events, because that is how Stub's onFailure case reads them.
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Not declared by IStateListener. Returns the token this proxy writes at the start of
             * each call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
