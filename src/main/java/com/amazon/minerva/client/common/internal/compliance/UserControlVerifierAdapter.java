/*
 * Wraps a common UserControlVerifier behind the thirdparty interface, forwarding the
 * usage-collection check so code that expects the thirdparty type can use it.
 */
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.thirdparty.compliance.UserControlVerifier;

public final class UserControlVerifierAdapter implements UserControlVerifier {
    private com.amazon.minerva.client.common.compliance.UserControlVerifier
            mUserControlVerifier;

    public UserControlVerifierAdapter(final com.amazon.minerva.client.common.compliance.UserControlVerifier
                                              userControlVerifier) {
        mUserControlVerifier = userControlVerifier;
    }


    @Override
    public final boolean isUsageCollectionEnabled() throws Exception {
        // The answer and any exception come from the wrapped verifier unchanged.
        return mUserControlVerifier.isUsageCollectionEnabled();
    }
}
