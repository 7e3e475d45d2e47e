package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for get operations. DataStoreClient reads the type argument of the
 * implementing class to choose the type of value to read.
 *
 * @param <T> type of the value
 */
public interface GetResultCallback<T> {
  /**
   * Success callback. Called with the value that was read
   * @param value the value
   * @param requestId request id
   */
  void onSuccess(T value, int requestId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed get operation
   * @param requestId request id
   */
  void onFailure(DataStoreError error, int requestId);
}
