/*
 * Wraps a common NonAnonymousCustomerIdProvider so it can serve wherever the thirdparty interface
 * of the same name is expected, forwarding each customer id request to it.
 */
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.thirdparty.compliance.NonAnonymousCustomerIdProvider;

public final class NonAnonymousCustomerIdProviderAdapter implements NonAnonymousCustomerIdProvider {
    private com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider
            mNonAnonymousCustomerIdProvider;

    public NonAnonymousCustomerIdProviderAdapter(final com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider
                                                          nonAnonymousCustomerIdProvider) {
        // The adapter holds the reference it was given and makes no check on it.
        mNonAnonymousCustomerIdProvider = nonAnonymousCustomerIdProvider;
    }


    @Override
    public final String getNonAnonymousCustomerId() throws Exception {
        // Returns whatever the wrapped provider returns, and any exception it throws passes
        // through.
        return mNonAnonymousCustomerIdProvider.getNonAnonymousCustomerId();
    }
}
