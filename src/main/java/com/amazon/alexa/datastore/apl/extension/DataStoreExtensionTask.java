/*
 * One unit of background work, written as a lambda by the service and run by
 * DataStoreExtensionAsyncTask.
 */
package com.amazon.alexa.datastore.apl.extension;

public interface DataStoreExtensionTask {
    void runExtensionTask();
}
