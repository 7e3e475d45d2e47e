/*
 * Implements the public client by choosing a platform adapter once, at construction, and
 * forwarding record and shutdown to it. The choice reads the FireOS flag of the shared
 * DevicePlatformIdentifierUtil instance. MetricEvent reads the same flag when it picks its own
 * delegate, so on one device the events and the client come from the same platform. Only context
 * and region reach the FireOS adapter; every other builder setting takes effect only on the
 * Android path.
 */
package com.amazon.minerva.client.common.api.impl;

import android.content.Context;

import com.amazon.minerva.client.common.api.AmazonMinerva;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.internal.AmazonMinervaAdapter;
import com.amazon.minerva.client.common.internal.android.AndroidAmazonMinervaAdapter;
import com.amazon.minerva.client.common.internal.fireos.FireOSAmazonMinervaAdapter;
import com.amazon.minerva.client.common.internal.util.DevicePlatformIdentifierUtil;
import com.amazon.minerva.client.common.transport.OAuthProvider;

public final class AmazonMinervaImpl implements AmazonMinerva
{
   // Private Data Member(s)

   private DevicePlatformIdentifierUtil mPlatformIdentifierUtil = DevicePlatformIdentifierUtil.getInstance();
   /**
    * Set only by the public constructor and never replaced afterwards, so every record and
    * shutdown call reaches the adapter picked there.
    */
   private AmazonMinervaAdapter mMinervaClientDelegate;

   // Public Constructor(s)

   public AmazonMinervaImpl(final Context context,
                            final String region,
                            final String deviceType,
                            final OAuthProvider oauthProvider,
                            final ChildProfileVerifier childProfileVerifier,
                            final UserControlVerifier userControlVerifier,
                            final NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider,
                            final String nonAnonymousDeviceId,
                            final String customAppConfigId,
                            final boolean isUseDES,
                            final boolean isRunInitialUpload,
                            final String marketplaceId)
   {
      // A true flag sends all work through FireOS. Otherwise the Android adapter is used, which
      // validates region, device type and the required providers itself and may throw
      // IllegalStateException or NullPointerException.
      if (mPlatformIdentifierUtil.mIsDevicePlatformFireOS == true)
      {
         mMinervaClientDelegate = new FireOSAmazonMinervaAdapter(context, region);
      }
      else
      {
         mMinervaClientDelegate = new AndroidAmazonMinervaAdapter(context,
                                                                  region,
                                                                  deviceType,
                                                                  oauthProvider,
                                                                  childProfileVerifier,
                                                                  userControlVerifier,
                                                                  nonAnonymousCustomerIdProvider,
                                                                  nonAnonymousDeviceId,
                                                                  customAppConfigId,
                                                                  isUseDES,
                                                                  isRunInitialUpload,
                                                                  marketplaceId);
      }
   }

   // Protected Constructor(s)

   protected AmazonMinervaImpl()
   {

   }

   // Public Method(s)

   @Override
   public final void record(final MetricEvent event)
   {
      // The event is passed on as it is; unwrapping its platform delegate is left to the adapter.
      mMinervaClientDelegate.record(event);
   }

   @Override
   public final void shutdown()
   {
      // No state is kept here, so what happens to later record calls depends on the adapter.
      mMinervaClientDelegate.shutdown();
   }
}
