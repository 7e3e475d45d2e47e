package com.amazon.alexa.android.extension.discovery;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface between an extension host and this service. Every call carries a connection or
 * client identity plus a string payload, and each method maps to one fixed transaction code in
 * Stub.onTransact.
 */
public interface L2_IRemoteService extends IInterface {
    void L2_connect(L2_IRemoteClient l2_IRemoteClient, String str) throws RemoteException;

    void L2_connectionClosed(L2_IRemoteClient l2_IRemoteClient, String str) throws RemoteException;

    void L2_onExit(int i, int i2) throws RemoteException;

    void L2_onFocusGained(int i, int i2) throws RemoteException;

    void L2_onFocusLost(int i, int i2) throws RemoteException;

    void L2_onPause(int i, int i2) throws RemoteException;

    void L2_onResourceAvailable(int i, int i2, Surface surface, Rect rect, String str) throws RemoteException;

    void L2_onResourceUnavailable(int i, int i2, String str) throws RemoteException;

    void L2_onResume(int i, int i2) throws RemoteException;

    void L2_receive(int i, int i2, String str) throws RemoteException;

    void L2_requestResource(L2_IRemoteClient l2_IRemoteClient, int i, String str) throws RemoteException;

    void L2_send(L2_IRemoteClient l2_IRemoteClient, int i, String str) throws RemoteException;

    void L2_sendBroadcast(String str) throws RemoteException;

    void L2_sendFailure(L2_IRemoteClient l2_IRemoteClient, int i, int i2, String str, String str2) throws RemoteException;

    /**
     * Lets a caller probe whether a given transaction version is understood before it relies on
     * it; code 11 answers with 1 for true and 0 for false.
     */
    boolean L2_supportsTransactVersion(int i) throws RemoteException;

    /**
     * Server-side stub that unmarshals incoming transactions and dispatches them to the abstract
     * methods that the implementing service supplies.
     */
    public static abstract class Stub extends Binder implements L2_IRemoteService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers the descriptor string that the enforceInterface checks below compare
            // against. Changing it breaks every existing caller.
            attachInterface(this, "com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // 1598968902 is Binder's INTERFACE_TRANSACTION code. The reply must be exactly the
            // descriptor so that remote callers can identify the interface.
            if (i == 1598968902) {
                parcel2.writeString("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                return true;
            }
            // The nested switches are one flat dispatch on the transaction code. The codes 11, 21,
            // 31, 51..55, 61..121 are wire protocol and must match the caller's proxy exactly.
            switch (i) {
                case 11:
                    // Each case starts with enforceInterface, which rejects a parcel whose leading
                    // token names another interface before any argument is read.
                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                    boolean L2_supportsTransactVersion = L2_supportsTransactVersion(parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeInt(L2_supportsTransactVersion ? 1 : 0);
                    return true;
                default:
                    switch (i) {
                        case 21:
                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                            // A null binder in the parcel yields a null client here, so
                            // implementations must tolerate a null L2_IRemoteClient.
                            L2_connect(L2_IRemoteClient.Stub.asInterface(parcel.readStrongBinder()), parcel.readString());
                            parcel2.writeNoException();
                            return true;
                        case 31:
                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                            L2_connectionClosed(L2_IRemoteClient.Stub.asInterface(parcel.readStrongBinder()), parcel.readString());
                            parcel2.writeNoException();
                            return true;
                        default:
                            switch (i) {
                                case 51:
                                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    // Arguments are read in the order they were written.
                                    // Reordering these reads would silently mismatch the values.
                                    L2_receive(parcel.readInt(), parcel.readInt(), parcel.readString());
                                    parcel2.writeNoException();
                                    return true;
                                case 52:
                                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onFocusLost(parcel.readInt(), parcel.readInt());
                                    parcel2.writeNoException();
                                    return true;
                                case 53:
                                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onFocusGained(parcel.readInt(), parcel.readInt());
                                    parcel2.writeNoException();
                                    return true;
                                case 54:
                                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onPause(parcel.readInt(), parcel.readInt());
                                    parcel2.writeNoException();
                                    return true;
                                case 55:
                                    parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onResume(parcel.readInt(), parcel.readInt());
                                    parcel2.writeNoException();
                                    return true;
                                default:
                                    switch (i) {
                                        case 61:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_send(L2_IRemoteClient.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt(), parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        case 71:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_sendBroadcast(parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        case 81:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_sendFailure(L2_IRemoteClient.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        case 91:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_onExit(parcel.readInt(), parcel.readInt());
                                            parcel2.writeNoException();
                                            return true;
                                        case 101:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_requestResource(L2_IRemoteClient.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt(), parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        case 111:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            // Surface and Rect each travel behind an int flag,
                                            // where 0 means null. The flag must be read before its
                                            // object, and the objects must be read in this order,
                                            // because of how the parcel was written.
                                            L2_onResourceAvailable(parcel.readInt(), parcel.readInt(), parcel.readInt() != 0 ? Surface.CREATOR.createFromParcel(parcel) : null, parcel.readInt() != 0 ? Rect.CREATOR.createFromParcel(parcel) : null, parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        case 121:
                                            parcel.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_onResourceUnavailable(parcel.readInt(), parcel.readInt(), parcel.readString());
                                            parcel2.writeNoException();
                                            return true;
                                        default:
                                            // Codes not handled here fall through to Binder's
                                            // default handling.
                                            return super.onTransact(i, parcel, parcel2, i2);
                                    }
                            }
                    }
            }
        }
    }
}
