package com.amazon.alexa.device.messages.api;

/**
 * CommandResultCallback interface is used to call onFailure Callback of Datastore with error
 * message.
 */
public interface CommandResultCallback {
  /**
   * The onFailure callback of datastore.
   *
   * @param errorPayload is the error message describing the failure for data store operations.
   */
  void onFailure(String errorPayload);
}
