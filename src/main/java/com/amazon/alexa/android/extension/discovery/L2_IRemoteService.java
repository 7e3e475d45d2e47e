/*
 * Defines the Binder interface through which a remote process drives an extension service: opening
 * and closing connections, delivering messages, focus and pause/resume events, resource requests
 * and their availability, and a version probe. Stub is the receiving side. It is itself the
 * Binder, registers under a fixed descriptor string, and in onTransact maps each numeric
 * transaction code to one interface method. For each call it reads the arguments from the data
 * Parcel in the order the caller wrote them. Every handled code checks the descriptor first and
 * writes a no-exception header to the reply, and only the version probe also writes a result.
 * Concrete services extend Stub and implement the interface methods.
 */
package com.amazon.alexa.android.extension.discovery;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface L2_IRemoteService extends IInterface {
    /**
     * The client arrives as a proxy that L2_IRemoteClient.Stub.asInterface builds from the strong
     * binder in the parcel, and the message string follows it.
     */
    void L2_connect(L2_IRemoteClient client, String message) throws RemoteException;

    void L2_connectionClosed(L2_IRemoteClient client, String message) throws RemoteException;

    /**
     * connectionID and clientID are read as two consecutive ints in that order, the same leading
     * pair used by the focus, pause, resume, receive and resource callbacks.
     */
    void L2_onExit(int connectionID, int clientID) throws RemoteException;

    void L2_onFocusGained(int connectionID, int clientID) throws RemoteException;

    void L2_onFocusLost(int connectionID, int clientID) throws RemoteException;

    void L2_onPause(int connectionID, int clientID) throws RemoteException;

    /**
     * surface and rect are null whenever the sender wrote a zero flag in place of the object; see
     * the unmarshalling for code 111.
     */
    void L2_onResourceAvailable(int connectionID, int clientID, Surface surface, Rect rect, String resource) throws RemoteException;

    void L2_onResourceUnavailable(int connectionID, int clientID, String resource) throws RemoteException;

    void L2_onResume(int connectionID, int clientID) throws RemoteException;

    void L2_receive(int connectionID, int clientID, String message) throws RemoteException;

    void L2_requestResource(L2_IRemoteClient client, int clientID, String resource) throws RemoteException;

    void L2_send(L2_IRemoteClient client, int clientID, String message) throws RemoteException;

    /**
     * Carries only a message string, with no client binder or ids.
     */
    void L2_sendBroadcast(String message) throws RemoteException;

    /**
     * Unmarshalled as client binder, clientID, errorCode, then the error and message strings, in
     * that order.
     */
    void L2_sendFailure(L2_IRemoteClient client, int clientID, int errorCode, String error, String message) throws RemoteException;

    /**
     * The answer goes back to the caller as int 1 or 0 in the reply; this is the only method whose
     * result Stub writes.
     */
    boolean L2_supportsTransactVersion(int version) throws RemoteException;

    public static abstract class Stub extends Binder implements L2_IRemoteService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Returns this because the Stub object is itself the Binder handed out to other
            // processes.
            return this;
        }

        public Stub() {
            // attachInterface records this object with its descriptor, so a same-process
            // queryLocalInterface with that descriptor returns this object directly instead of
            // going through a transaction.
            attachInterface(this, "com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The reply must be exactly the descriptor so that remote callers can identify the
            // interface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                return true;
            }
            // The codes are spread over nested switches, but each case returns and each default
            // only drops to the next level, so the behaviour matches one flat switch. For example,
            // code 54 misses 11, then 21 and 31, then matches and calls L2_onPause with two ints
            // read from data.
            switch (code) {
                case 11:
                    // enforceInterface reads the descriptor token the caller wrote at the start of
                    // the parcel and throws SecurityException if it differs, so no argument is
                    // read before this check passes.
                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                    boolean supported = L2_supportsTransactVersion(data.readInt());
                    // writeNoException must come before the result so the calling proxy's
                    // readException finds no error before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(supported ? 1 : 0);
                    return true;
                default:
                    switch (code) {
                        case 21:
                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                            // Java evaluates arguments left to right, so the binder is read before
                            // the string, matching the order in which the caller wrote them.
                            L2_connect(L2_IRemoteClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                            reply.writeNoException();
                            return true;
                        case 31:
                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                            L2_connectionClosed(L2_IRemoteClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                            reply.writeNoException();
                            return true;
                        default:
                            switch (code) {
                                case 51:
                                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    // The payload order is connectionID, clientID, then the
                                    // message text.
                                    L2_receive(data.readInt(), data.readInt(), data.readString());
                                    reply.writeNoException();
                                    return true;
                                case 52:
                                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onFocusLost(data.readInt(), data.readInt());
                                    reply.writeNoException();
                                    return true;
                                case 53:
                                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onFocusGained(data.readInt(), data.readInt());
                                    reply.writeNoException();
                                    return true;
                                case 54:
                                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onPause(data.readInt(), data.readInt());
                                    reply.writeNoException();
                                    return true;
                                case 55:
                                    data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                    L2_onResume(data.readInt(), data.readInt());
                                    reply.writeNoException();
                                    return true;
                                default:
                                    switch (code) {
                                        case 61:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            // Same layout as connect but with a clientID int
                                            // between the client binder and the message.
                                            L2_send(L2_IRemoteClient.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readString());
                                            reply.writeNoException();
                                            return true;
                                        case 71:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_sendBroadcast(data.readString());
                                            reply.writeNoException();
                                            return true;
                                        case 81:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_sendFailure(L2_IRemoteClient.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt(), data.readString(), data.readString());
                                            reply.writeNoException();
                                            return true;
                                        case 91:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_onExit(data.readInt(), data.readInt());
                                            reply.writeNoException();
                                            return true;
                                        case 101:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_requestResource(L2_IRemoteClient.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readString());
                                            reply.writeNoException();
                                            return true;
                                        case 111:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            // Each of surface and rect is preceded by an int flag.
                                            // A nonzero flag makes the CREATOR read the object
                                            // from the following bytes, while zero yields null and
                                            // consumes nothing more. For example, the ints c and
                                            // k, then 1 plus surface data, then 0, then the
                                            // resource string give a surface and a null rect.
                                            L2_onResourceAvailable(data.readInt(), data.readInt(), data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null, data.readString());
                                            reply.writeNoException();
                                            return true;
                                        case 121:
                                            data.enforceInterface("com.amazon.alexa.android.extension.discovery.L2_IRemoteService");
                                            L2_onResourceUnavailable(data.readInt(), data.readInt(), data.readString());
                                            reply.writeNoException();
                                            return true;
                                        default:
                                            // Codes not listed here fall back to
                                            // Binder.onTransact.
                                            return super.onTransact(code, data, reply, flags);
                                    }
                            }
                    }
            }
        }
    }
}
