package com.amazon.alexa.datastore.client.callback;

import com.amazon.alexa.datastore.client.NotificationType;
import com.amazon.alexa.datastore.client.error.DataStoreError;

/**
 * Listener Interface for subscriptions
 */
public interface NotificationListener {
  /**
   * Called for each change of a subscribed key
   * @param notificationType type of the change
   * @param key the key that changed
   * @param value the value that comes with the change
   * @param subscriptionId the id that subscribe returned
   */
  void onNotification(NotificationType notificationType, String key, Object value, int subscriptionId);

  /**
   * Failure callback. In case of failure an appropriate dataStoreError is sent
   * @param error dataStoreError for the failed subscription
   * @param subscriptionId the id that subscribe returned
   */
  void onFailure(DataStoreError error, int subscriptionId);
}
