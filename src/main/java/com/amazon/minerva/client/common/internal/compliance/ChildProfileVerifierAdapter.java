/*
 * Lets code written against the thirdparty ChildProfileVerifier use a common-compliance verifier
 * by wrapping it and forwarding the child-profile check.
 */
package com.amazon.minerva.client.common.internal.compliance;

import com.amazon.minerva.client.thirdparty.compliance.ChildProfileVerifier;

public final class ChildProfileVerifierAdapter implements ChildProfileVerifier {
    private com.amazon.minerva.client.common.compliance.ChildProfileVerifier
            mChildProfileVerifier;

    public ChildProfileVerifierAdapter(final com.amazon.minerva.client.common.compliance.ChildProfileVerifier
                                               childProfileVerifier) {
        // The wrapped verifier is stored as given, with no copy or check.
        mChildProfileVerifier = childProfileVerifier;
    }


    @Override
    public final boolean isChildProfile() throws Exception {
        // The result and any exception come from the wrapped verifier unchanged.
        return mChildProfileVerifier.isChildProfile();
    }
}
