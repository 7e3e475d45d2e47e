package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for put operation
 */
public interface PutResultCallback {
  /**
   * Success callback. Called when the value was stored
   * @param requestId request id
   */
  void onSuccess(int requestId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed put operation
   * @param requestId request id
   */
  void onFailure(DataStoreError error, int requestId);
}
