// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Storage of the upload service's queues. */
public final class StorageManager {
    public static final String TAG = "StorageManager";
    public QueuesTTLPurger mQueuesTTLPurger;
    public ExecutorService mQueueTTLPurgerExecutor;

    /** Purges queued events past their time to live. */
    public static final class QueuesTTLPurger {
        public final AtomicBoolean mIsActive = new AtomicBoolean();
    }
}
