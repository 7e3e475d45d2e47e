/*
 * Builds the Android client from the common configuration in one constructor pass. Common
 * providers are wrapped in adapter types, and each value is written straight into a fresh
 * AmazonMinervaAndroidClientBuilder. Most values are also copied to the builder class's static
 * CustomDeviceUtil, which every adapter in the process shares. The builder's fields are then
 * validated, a storage context is chosen, the service adapter is obtained and the client is
 * created; afterwards record unwraps each common event into the Android event it carries.
 */
package com.amazon.minerva.client.common.internal.android;

import android.content.Context;
import android.os.Build;

import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.internal.AmazonMinervaAdapter;
import com.amazon.minerva.client.common.internal.compliance.ChildProfileVerifierAdapter;
import com.amazon.minerva.client.common.internal.compliance.NonAnonymousCustomerIdProviderAdapter;
import com.amazon.minerva.client.common.internal.compliance.UserControlVerifierAdapter;
import com.amazon.minerva.client.common.internal.transport.OAuthProviderAdapter;
import com.amazon.minerva.client.common.transport.OAuthProvider;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.api.AmazonMinerva;
import com.amazon.minerva.client.thirdparty.api.AmazonMinervaAndroidClientBuilder;
import com.amazon.minerva.client.thirdparty.api.impl.AmazonMinervaImpl;
import com.amazon.minerva.client.thirdparty.utils.CustomDeviceUtil;

import java.util.Objects;

/**
 * Holds only the created client; the builder and adapters used to make it live only inside the
 * constructor.
 */
public final class AndroidAmazonMinervaAdapter implements AmazonMinervaAdapter
{
   // Package Data Member(s)

   AmazonMinerva mMinervaAndroidClient;

   // Public Constructor(s)

   public AndroidAmazonMinervaAdapter(final Context context,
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
      // The common providers are wrapped in adapter types so that the Android builder and the
      // shared configuration receive objects of the types they hold.
      final OAuthProviderAdapter oauthProviderAdapter =
         new OAuthProviderAdapter(oauthProvider);
      final ChildProfileVerifierAdapter childProfileVerifierAdapter =
         new ChildProfileVerifierAdapter(childProfileVerifier);
      final AmazonMinervaAndroidClientBuilder minervaAndroidClientBuilder;
      // A null or empty custom app config id selects the plain standard builder; any other value
      // is passed through to it.
      if ((customAppConfigId == null) || (customAppConfigId.isEmpty() == true))
      {
         minervaAndroidClientBuilder = AmazonMinervaAndroidClientBuilder.standard(context);
      }
      else
      {
         minervaAndroidClientBuilder =
            AmazonMinervaAndroidClientBuilder.standard(context, customAppConfigId);
      }

      // Each value is copied to the shared device configuration only if its
      // initializer has not already set it.
      CustomDeviceUtil customDeviceUtil;

      // Fields are assigned directly rather than through builder methods. A null region or device
      // type throws NullPointerException here, while an empty one gets through until the checks
      // below.
      Objects.requireNonNull(region, "parameter region can not be null.");
      minervaAndroidClientBuilder.mRegion = region;

      Objects.requireNonNull(deviceType, "parameter deviceType can not be null.");
      minervaAndroidClientBuilder.mDeviceType = deviceType;
      customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
      // Each mIsInitializerSet flag guards its shared value: when it is false, the value from this
      // call replaces the stored one. Nothing in this constructor sets any flag, so a later
      // adapter overwrites what an earlier one stored.
      if (customDeviceUtil.mIsInitializerSetDeviceType == false)
      {
         customDeviceUtil.mDeviceType = deviceType;
         // The hashed device type is recomputed together with the device type so the two stored
         // values stay matched.
         customDeviceUtil.mHashedDeviceType = CustomDeviceUtil.calculateHashedDeviceType(deviceType);
      }

      Objects.requireNonNull(oauthProviderAdapter, "parameter oAuthProvider can not be null.");
      minervaAndroidClientBuilder.mOAuthProvider = oauthProviderAdapter;
      customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
      if (customDeviceUtil.mIsInitializerSetOAuthProvider == false)
      {
         customDeviceUtil.mOAuthProvider = oauthProviderAdapter;
      }

      Objects.requireNonNull(childProfileVerifierAdapter, "parameter childProfileVerifier can not be null.");
      minervaAndroidClientBuilder.mChildProfileVerifier = childProfileVerifierAdapter;
      customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
      if (customDeviceUtil.mIsInitializerSetChildProfileVerifier == false)
      {
         customDeviceUtil.mChildProfileVerifier = childProfileVerifierAdapter;
      }

      // These two flags go only to the builder, not to the shared configuration; they decide the
      // storage context and the initial-upload argument further down.
      minervaAndroidClientBuilder.mIsUseDES = isUseDES;
      minervaAndroidClientBuilder.mIsRunInitialUpload = isRunInitialUpload;
      // Without a user control verifier, the builder keeps whatever it already held, and the check
      // below throws IllegalStateException if that is null.
      if (userControlVerifier != null)
      {
         final UserControlVerifierAdapter userControlVerifierAdapter =
            new UserControlVerifierAdapter(userControlVerifier);
         Objects.requireNonNull(userControlVerifierAdapter, "parameter userControlVerifier can not be null.");
         minervaAndroidClientBuilder.mUserControlVerifier = userControlVerifierAdapter;
         customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
         if (customDeviceUtil.mIsInitializerSetUserControlVerifier == false)
         {
            customDeviceUtil.mUserControlVerifier = userControlVerifierAdapter;
         }
      }
      // The customer id provider is optional: a null value leaves both the builder and the shared
      // configuration untouched.
      if (nonAnonymousCustomerIdProvider != null)
      {
          final NonAnonymousCustomerIdProviderAdapter nonAnonymousCustomerIdProviderAdapter =
             new NonAnonymousCustomerIdProviderAdapter(nonAnonymousCustomerIdProvider);
          Objects.requireNonNull(nonAnonymousCustomerIdProviderAdapter,
                                 "parameter nonAnonymousCustomerIdProvider can not be null.");
          minervaAndroidClientBuilder.mNonAnonymousCustomerIdProvider = nonAnonymousCustomerIdProviderAdapter;
          customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
          if (customDeviceUtil.mIsInitializerSetNonAnonymousCustomerIdProvider == false)
          {
             customDeviceUtil.mNonAnonymousCustomerIdProvider = nonAnonymousCustomerIdProviderAdapter;
          }
      }
      // A null or empty device id is skipped, so passing an empty string leaves any shared device
      // id stored earlier in place.
      if ((nonAnonymousDeviceId != null) && (nonAnonymousDeviceId.isEmpty() == false))
      {
         Objects.requireNonNull(nonAnonymousDeviceId, "parameter nonAnonymousDeviceId can not be null.");
         minervaAndroidClientBuilder.mNonAnonymousDeviceId = nonAnonymousDeviceId;
         customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
         if (customDeviceUtil.mIsInitializerSetNonAnonymousDeviceId == false)
         {
            customDeviceUtil.mNonAnonymousDeviceId = nonAnonymousDeviceId;
         }
      }
      // The marketplace id is written only to the shared configuration, never to the builder, and
      // only when it is non-empty.
      if ((marketplaceId != null) && (marketplaceId.isEmpty() == false))
      {
         customDeviceUtil = AmazonMinervaAndroidClientBuilder.sCustomDeviceUtil;
         if (customDeviceUtil.mIsInitializerSetMarketplaceId == false)
         {
            customDeviceUtil.mMarketplaceId = marketplaceId;
         }
      }

      // The builder's fields are checked after assignment, so an empty region or device type fails
      // here with IllegalStateException before any storage or service work starts.
      if (minervaAndroidClientBuilder.mRegion.isEmpty() == true)
      {
         throw new IllegalStateException(
            "withRegion must be called with a valid region before build.");
      }
      if (minervaAndroidClientBuilder.mDeviceType.isEmpty() == true)
      {
         throw new IllegalStateException(
            "withDeviceType must be called with a valid deviceType before build.");
      }
      if (minervaAndroidClientBuilder.mOAuthProvider == null)
      {
         throw new IllegalStateException(
            "withOAuthProvider must be called before build.");
      }
      if (minervaAndroidClientBuilder.mChildProfileVerifier == null)
      {
         throw new IllegalStateException(
            "withChildProfileVerifier must be called before build.");
      }
      if (minervaAndroidClientBuilder.mUserControlVerifier == null)
      {
         throw new IllegalStateException(
            "withUserControlVerifier must be called before build.");
      }

      Context applicationContext = minervaAndroidClientBuilder.context.getApplicationContext();
      // Device-protected storage is only available from API level 24 onwards
      if ((minervaAndroidClientBuilder.mIsUseDES == true) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
      {
         applicationContext = applicationContext.createDeviceProtectedStorageContext();
      }
      // Obtained after the storage context is settled, so the service adapter gets the same
      // context the client will use; the result is stored on the builder and handed to the client.
      minervaAndroidClientBuilder.minervaServiceAndroidAdapter =
         MinervaServiceAndroidAdapter.getInstance(applicationContext,
                                                  minervaAndroidClientBuilder.mIsRunInitialUpload);
      // The client receives the context, service adapter, region and device type; the providers
      // and ids are set only in the builder fields and the shared configuration above.
      mMinervaAndroidClient = new AmazonMinervaImpl(applicationContext,
                                                    minervaAndroidClientBuilder.minervaServiceAndroidAdapter,
                                                    minervaAndroidClientBuilder.mRegion,
                                                    minervaAndroidClientBuilder.mDeviceType);
   }

   // Protected Constructor(s)

   protected AndroidAmazonMinervaAdapter()
   {

   }

   // Public Method(s)

   @Override
   public final void record(final MetricEvent event)
   {
      // The cast requires the event's delegate to be an AndroidMetricEventAdapter, which holds
      // when the event was built while the FireOS flag was false; any other delegate throws
      // ClassCastException.
      final AndroidMetricEventAdapter androidMetricEventAdapter = (AndroidMetricEventAdapter) event.mMetricEventDelegate;
      mMinervaAndroidClient.record(androidMetricEventAdapter.mAndroidMetricEvent);
   }

   @Override
   public final void shutdown()
   {
      // Forwarded to the Android client; the shared configuration written in the constructor is
      // left as it is.
      mMinervaAndroidClient.shutdown();
   }
}
