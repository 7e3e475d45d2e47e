package com.amazon.alexa.datastore.syncagent.event;

/**
 * DataStore event types
 */
public enum DataStoreEventType {
     /**
      * Currently the only type DataStoreEventManager handles.
      */
     EXECUTION_ERROR_EVENT
}
