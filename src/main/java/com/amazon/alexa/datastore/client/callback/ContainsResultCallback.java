package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for contains operation
 */
public interface ContainsResultCallback {
  /**
   * Success callback. In case of success if exists equals true,
   * else false
   * @param exists Value indicating if the namespace exists
   * @param requestId request id
   */
  void onSuccess(boolean exists, int requestId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed contains operation
   * @param requestId request id
   */
  void onFailure(DataStoreError error, int requestId);
}
