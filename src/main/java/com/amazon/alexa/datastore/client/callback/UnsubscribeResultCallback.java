package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Callback Interface for unsubscribe operation
 */
public interface UnsubscribeResultCallback {
  /**
   * Success callback. Called when every subscription of the request was removed
   */
  void onSuccess();

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for failed unsubscribe operation
   */
  void onFailure(DataStoreError error);
}
