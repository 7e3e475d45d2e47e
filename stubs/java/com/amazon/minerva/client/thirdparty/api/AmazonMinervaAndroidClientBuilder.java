// Stand-in for the generic metrics client library (not served by any registry).
package com.amazon.minerva.client.thirdparty.api;

import android.content.Context;

import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.thirdparty.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.thirdparty.compliance.UserControlVerifier;
import com.amazon.minerva.client.thirdparty.transport.OAuthProvider;
import com.amazon.minerva.client.thirdparty.utils.CustomDeviceUtil;

/** Settings of an Android metrics client, filled in field by field. */
public final class AmazonMinervaAndroidClientBuilder {
    /** Device settings shared by every client of the process. */
    public static final CustomDeviceUtil sCustomDeviceUtil = new CustomDeviceUtil();

    public final Context context;
    public final String mCustomAppConfigId;
    public String mRegion = "";
    public String mDeviceType = "";
    public OAuthProvider mOAuthProvider;
    public ChildProfileVerifier mChildProfileVerifier;
    public UserControlVerifier mUserControlVerifier;
    public NonAnonymousCustomerIdProvider mNonAnonymousCustomerIdProvider;
    public String mNonAnonymousDeviceId;
    public boolean mIsUseDES;
    public boolean mIsRunInitialUpload;
    public MinervaServiceAndroidAdapter minervaServiceAndroidAdapter;

    private AmazonMinervaAndroidClientBuilder(final Context context, final String customAppConfigId) {
        this.context = context;
        mCustomAppConfigId = customAppConfigId;
    }

    public static AmazonMinervaAndroidClientBuilder standard(final Context context) {
        return new AmazonMinervaAndroidClientBuilder(context, null);
    }

    public static AmazonMinervaAndroidClientBuilder standard(final Context context, final String customAppConfigId) {
        return new AmazonMinervaAndroidClientBuilder(context, customAppConfigId);
    }
}
