// Stand-in for the extension discovery library's ExtensionMultiplexService (no registry serves it):
// only the nested ConnectionID that DataStoreExtensionService uses.
package com.amazon.alexa.android.extension.discovery;

/**
 * Holder of the connection identity shared by the extension service and its clients.
 */
public class ExtensionMultiplexService {

    /**
     * Identifies one client connection: the process id of the client and the id the service gave
     * the connection when it connected.
     */
    public static class ConnectionID {
        public final int connectionPID;
        public final int connectionID;

        public ConnectionID(int connectionPID, int connectionID) {
            this.connectionPID = connectionPID;
            this.connectionID = connectionID;
        }
    }
}
