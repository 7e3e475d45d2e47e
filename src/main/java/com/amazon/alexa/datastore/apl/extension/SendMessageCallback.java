package com.amazon.alexa.datastore.apl.extension;

/**
 * Callback used by the native runtime to send a message to a connected client.
 */
public interface SendMessageCallback {
    /**
     * Called from native code with raw ids. Both connectionID and connectionPID are needed to
     * address the right connection.
     */
    void sendMessage(int connectionID, int connectionPID, int clientID, String message);
}
