/*
 * Exposes a common OAuthProvider through the thirdparty OAuthProvider interface, forwarding each
 * access token request to it.
 */
package com.amazon.minerva.client.common.internal.transport;

import com.amazon.minerva.client.thirdparty.transport.OAuthProvider;

public final class OAuthProviderAdapter implements OAuthProvider {
    private com.amazon.minerva.client.common.transport.OAuthProvider
            mOAuthProvider;

    public OAuthProviderAdapter(final com.amazon.minerva.client.common.transport.OAuthProvider
                                     oAuthProvider) {
        mOAuthProvider = oAuthProvider;
    }


    @Override
    public final String getAccessToken() throws Exception {
        // The token and any exception come straight from the wrapped provider; nothing is cached.
        return mOAuthProvider.getAccessToken();
    }
}
