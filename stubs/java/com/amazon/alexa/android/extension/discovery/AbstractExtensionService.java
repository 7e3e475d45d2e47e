// Stand-in for the extension discovery library's AbstractExtensionService (no registry serves it):
// the members that DataStoreExtensionService calls or overrides, joined with the tree's
// L2_IRemoteService.
package com.amazon.alexa.android.extension.discovery;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.amazon.alexa.android.extension.discovery.ExtensionMultiplexService.ConnectionID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bound service that extension clients reach through L2_IRemoteService. Each connect opens a
 * connection with a new id; the transactions of a connection turn into the on* callbacks below,
 * and sendMessage reaches the client through the L2_IRemoteClient it connected with.
 */
public abstract class AbstractExtensionService extends Service {
    private static final String TAG = "AbstractExtensionService";
    /**
     * The error given to onConnectionFailure when a message cannot reach the client.
     */
    private static final int ERROR_CLIENT_UNREACHABLE = -1;

    private final Map<ConnectionID, L2_IRemoteClient> mConnections = new ConcurrentHashMap<>();
    private final AtomicInteger mLastConnectionID = new AtomicInteger();

    private final L2_IRemoteService.Stub mBinder = new L2_IRemoteService.Stub() {
        @Override
        public void L2_connect(L2_IRemoteClient client, String message) throws RemoteException {
            if (client == null) {
                Log.w(TAG, "L2_connect without a client, ignored");
                return;
            }
            final ConnectionID connectionID = new ConnectionID(Binder.getCallingPid(), mLastConnectionID.incrementAndGet());
            mConnections.put(connectionID, client);
            client.L2_connectionAccepted(connectionID.connectionID);
            onConnect(connectionID, message);
        }

        @Override
        public void L2_connectionClosed(L2_IRemoteClient client, String message) {
            final ConnectionID connectionID = find(client);
            if (connectionID != null) {
                mConnections.remove(connectionID);
                onConnectionClosed(connectionID, message);
            }
        }

        @Override
        public void L2_send(L2_IRemoteClient client, int clientID, String message) {
            final ConnectionID connectionID = find(client);
            if (connectionID != null) {
                onMessage(connectionID, clientID, message);
            }
        }

        /**
         * The client reports that a message for clientID failed; error is the reason.
         */
        @Override
        public void L2_sendFailure(L2_IRemoteClient client, int clientID, int errorCode, String error, String message) {
            final ConnectionID connectionID = find(client);
            if (connectionID != null) {
                onClientFail(connectionID, clientID, error);
            }
        }

        @Override
        public void L2_onFocusLost(int connectionID, int clientID) {
            final ConnectionID id = find(connectionID);
            if (id != null) {
                onFocusLost(id, clientID);
            }
        }

        @Override
        public void L2_onFocusGained(int connectionID, int clientID) {
            final ConnectionID id = find(connectionID);
            if (id != null) {
                onFocusGained(id, clientID);
            }
        }

        @Override
        public void L2_onExit(int connectionID, int clientID) {
            final ConnectionID id = find(connectionID);
            if (id != null) {
                onExit(id, clientID);
            }
        }

        // The transactions below have no callback in the service; they are accepted and ignored.
        @Override
        public void L2_onPause(int connectionID, int clientID) {}

        @Override
        public void L2_onResume(int connectionID, int clientID) {}

        @Override
        public void L2_receive(int connectionID, int clientID, String message) {}

        @Override
        public void L2_sendBroadcast(String message) {}

        @Override
        public void L2_requestResource(L2_IRemoteClient client, int clientID, String resource) {}

        @Override
        public void L2_onResourceAvailable(int connectionID, int clientID, Surface surface, Rect rect, String resource) {}

        @Override
        public void L2_onResourceUnavailable(int connectionID, int clientID, String resource) {}

        /**
         * This stand-in knows no transact versions beyond the fixed codes.
         */
        @Override
        public boolean L2_supportsTransactVersion(int version) {
            return false;
        }
    };

    /**
     * The extension's URI.
     */
    public abstract String getName();

    public abstract void onMessage(ConnectionID connectionID, int clientID, String message);

    public void onConnect(ConnectionID connectionID, String message) {}

    public void onConnectionClosed(ConnectionID connectionID, String error) {}

    public void onConnectionFailure(ConnectionID connectionID, int error, String message) {}

    public void onFocusLost(ConnectionID connectionID, int clientID) {}

    public void onFocusGained(ConnectionID connectionID, int clientID) {}

    public void onExit(ConnectionID connectionID, int clientID) {}

    public void onClientFail(ConnectionID connectionID, int clientID, String error) {}

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends a message to a client of an open connection. A client that cannot be reached fails the
     * connection: it is dropped and onConnectionFailure is called.
     */
    public void sendMessage(ConnectionID connectionID, int clientID, String message) {
        final ConnectionID id = find(connectionID.connectionID);
        final L2_IRemoteClient client = id == null ? null : mConnections.get(id);
        if (client == null) {
            Log.w(TAG, "sendMessage to a closed connection " + connectionID.connectionID);
            return;
        }
        try {
            client.L2_receive(clientID, message);
        } catch (RemoteException e) {
            mConnections.remove(id);
            onConnectionFailure(id, ERROR_CLIENT_UNREACHABLE, e.toString());
        }
    }

    private ConnectionID find(int connectionID) {
        for (ConnectionID id : mConnections.keySet()) {
            if (id.connectionID == connectionID) {
                return id;
            }
        }
        return null;
    }

    private ConnectionID find(L2_IRemoteClient client) {
        for (Map.Entry<ConnectionID, L2_IRemoteClient> entry : mConnections.entrySet()) {
            if (client != null && entry.getValue().asBinder() == client.asBinder()) {
                return entry.getKey();
            }
        }
        return null;
    }
}
