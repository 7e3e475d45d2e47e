// Stand-in for the extension discovery library's L2_IRemoteClient (no registry serves it): the
// client side binder that AbstractExtensionService calls back.
package com.amazon.alexa.android.extension.discovery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface an extension client hands to L2_IRemoteService; the service reaches the
 * client through it.
 */
public interface L2_IRemoteClient extends IInterface {
    /**
     * Tells the client the id the service gave its connection; the client passes it back in the
     * calls that carry ids (focus, exit).
     */
    void L2_connectionAccepted(int connectionID) throws RemoteException;

    /**
     * Delivers one message from the service to the given client of this connection.
     */
    void L2_receive(int clientID, String message) throws RemoteException;

    /**
     * The Stub for the binder interface
     */
    abstract class Stub extends Binder implements L2_IRemoteClient {
        private static final String DESCRIPTOR = "com.amazon.alexa.android.extension.discovery.L2_IRemoteClient";
        static final int TRANSACTION_L2_connectionAccepted = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_L2_receive = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself in the same process, else a Proxy.
         */
        public static L2_IRemoteClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof L2_IRemoteClient) {
                return (L2_IRemoteClient) iInterface;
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
                case TRANSACTION_L2_connectionAccepted:
                    data.enforceInterface(DESCRIPTOR);
                    this.L2_connectionAccepted(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_L2_receive:
                    data.enforceInterface(DESCRIPTOR);
                    this.L2_receive(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements L2_IRemoteClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void L2_connectionAccepted(int connectionID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connectionID);
                    mRemote.transact(Stub.TRANSACTION_L2_connectionAccepted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void L2_receive(int clientID, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(clientID);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_L2_receive, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
