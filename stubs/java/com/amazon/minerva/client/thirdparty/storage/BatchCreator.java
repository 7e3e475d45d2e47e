// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.storage;

/** Gathers queued events into upload batches. */
public interface BatchCreator {
    void shutdown();
}
