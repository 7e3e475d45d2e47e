/*
 * Sends a connect notice with no arguments across a binder boundary. The receiving side extends
 * Stub and implements onConnect, and its onTransact checks the interface token before calling
 * onConnect. The sending side holds a Proxy, which writes the token into a parcel and calls
 * transact with the same code. asInterface chooses between the local object and a new Proxy.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback interface which is used by the IPackageManager to tell the client that it is connected.
 */
public interface IConnectionCallback extends IInterface {
    /**
     * Called when the client is connected.
     */
    void onConnect() throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements IConnectionCallback {

        /**
         * The interface token written first into every call parcel and checked by enforceInterface
         * on the receiving side, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.amazon.alexa.datastore.packagemanager.model.java.IConnectionCallback";
        static final int TRANSACTION_onConnect = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it in the same process and no Proxy is made.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a same-process binder and a
         * Proxy for a remote one.
         */
        public static IConnectionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IConnectionCallback) {
                return (IConnectionCallback) iInterface;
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
                case TRANSACTION_onConnect: {
                    // Throws SecurityException before onConnect runs if the parcel carries a
                    // different token.
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnect();
                    // Writes the no-error header that Proxy.onConnect reads back with
                    // readException.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IConnectionCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the sender blocks until the
                    // receiver's onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_onConnect, _data, _reply, 0);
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
