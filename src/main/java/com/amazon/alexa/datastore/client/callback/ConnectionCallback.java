package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.DataStoreClient;
import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for connect operation
 */
public interface ConnectionCallback {
  /**
   * Success callback. Called when the client is connected to the data store
   * @param client the connected client
   */
  void onConnect(DataStoreClient client);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed connect operation
   */
  void onFailure(DataStoreError error);
}
