package com.amazon.alexa.datastore.client.callback;

/**
 * Callback Interface for the end of a connection
 */
public interface DisconnectCallback {
  /**
   * Called when the client is disconnected from the data store
   */
  void onDisconnect();
}
