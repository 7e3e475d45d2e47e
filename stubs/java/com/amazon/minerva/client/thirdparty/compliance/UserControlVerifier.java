// Stand-in for the metrics client library's UserControlVerifier (not served by any registry).
package com.amazon.minerva.client.thirdparty.compliance;

/** Tells the metrics client whether the user allows usage data to be collected. */
public interface UserControlVerifier {
    boolean isUsageCollectionEnabled() throws Exception;
}
