package com.amazon.alexa.datastore.client.utils.metrics;

import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;

/**
 * Child profile verifier for Fire OS devices. The Data Store runs as a system app in the device
 * owner's profile, never in a child profile.
 */
public class FOSChildsProfileVerifier implements ChildProfileVerifier {
    @Override
    public boolean isChildProfile() {
        // Always false, since the Data Store runs only in the device owner's profile.
        return false;
    }
}
