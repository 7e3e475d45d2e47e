package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for create namespace operation
 */
public interface CreateNamespaceResultCallback {
  /**
   * Success callback. Called when the namespace was created
   * @param requestId request id
   */
  void onSuccess(int requestId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed create namespace operation
   * @param requestId request id
   */
  void onFailure(DataStoreError error, int requestId);
}
