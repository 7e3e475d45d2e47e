package com.amazon.alexa.datastore.client.utils.metrics;

import com.amazon.minerva.client.common.transport.OAuthProvider;

/**
 * OAuth provider for Fire OS devices. The platform's metrics service authenticates the device
 * itself, so no access token is handed over from the app.
 */
public class FOSAuthProvider implements OAuthProvider {
    @Override
    public String getAccessToken() {
        // Null means the app passes no token; the platform service authenticates the device
        // itself.
        return null;
    }
}
