// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.utils;

import com.amazon.minerva.client.thirdparty.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.thirdparty.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.thirdparty.compliance.UserControlVerifier;
import com.amazon.minerva.client.thirdparty.transport.OAuthProvider;

/** Device settings shared by the clients of a process; an initializer's values take precedence. */
public final class CustomDeviceUtil {
    public boolean mIsInitializerSetDeviceType;
    public boolean mIsInitializerSetOAuthProvider;
    public boolean mIsInitializerSetChildProfileVerifier;
    public boolean mIsInitializerSetUserControlVerifier;
    public boolean mIsInitializerSetNonAnonymousCustomerIdProvider;
    public boolean mIsInitializerSetNonAnonymousDeviceId;
    public boolean mIsInitializerSetMarketplaceId;
    public String mDeviceType;
    public String mHashedDeviceType;
    public OAuthProvider mOAuthProvider;
    public ChildProfileVerifier mChildProfileVerifier;
    public UserControlVerifier mUserControlVerifier;
    public NonAnonymousCustomerIdProvider mNonAnonymousCustomerIdProvider;
    public String mNonAnonymousDeviceId;
    public String mMarketplaceId;

    public static String calculateHashedDeviceType(final String deviceType) {
        return Integer.toHexString(deviceType.hashCode());
    }
}
