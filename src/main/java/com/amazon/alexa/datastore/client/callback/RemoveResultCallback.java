package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for remove operation
 */
public interface RemoveResultCallback {
  /**
   * Success callback. Called when the remove operation succeeded
   * @param requestId request id
   */
  void onSuccess(int requestId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed remove operation
   * @param requestId request id
   */
  void onFailure(DataStoreError error, int requestId);
}
