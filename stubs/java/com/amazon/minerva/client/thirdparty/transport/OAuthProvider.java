// Stand-in for the metrics client library's OAuthProvider (not served by any registry).
package com.amazon.minerva.client.thirdparty.transport;

/** Hands the metrics client the access token for uploads. */
public interface OAuthProvider {
    String getAccessToken() throws Exception;
}
