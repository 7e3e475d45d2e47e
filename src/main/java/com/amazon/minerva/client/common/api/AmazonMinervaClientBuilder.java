package com.amazon.minerva.client.common.api;

import android.content.Context;

import com.amazon.minerva.client.common.api.impl.AmazonMinervaImpl;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.transport.OAuthProvider;

import java.util.Objects;

/**
 * An API to fluently build and configure an <code>AmazonMinerva</code> client.
 */
public final class AmazonMinervaClientBuilder
{
   // Private Data Member(s)

   private NonAnonymousCustomerIdProvider mNonAnonymousCustomerIdProvider;
   private ChildProfileVerifier mChildProfileVerifier;
   private UserControlVerifier mUserControlVerifier;
   private OAuthProvider mOAuthProvider;
   private String mMarketplaceId;
   private String mCustomAppConfigId;
   private String mRegion;
   private String mDeviceType;
   private String mNonAnonymousDeviceId;
   private Context mContext;
   private boolean mIsUseDES;
   private boolean mIsRunInitialUpload;

   // Private Constructor(s)

   private AmazonMinervaClientBuilder(final Context context)
   {
      // Empty strings mark the unset state that build() rejects for region and deviceType; the
      // optional identifiers stay empty unless set.
      mRegion = "";
      mDeviceType = "";
      mNonAnonymousDeviceId = "";
      mCustomAppConfigId = "";
      mMarketplaceId = "";
      mIsUseDES = false;
      // An initial upload runs by default unless something turns this flag off before build().
      mIsRunInitialUpload = true;
      mContext = context;
   }

   // Public Static Method(s)

   /**
    * Creates a builder for the <code>AmazonMinerva</code> client.
    *
    * @param context The Context for the application.
    *
    * @return A new instance of <code>AmazonMinervaClientBuilder</code>.
    */
   public static AmazonMinervaClientBuilder standard(final Context context)
   {
      return new AmazonMinervaClientBuilder(context);
   }

   // Public Method(s)

   /**
    * Sets the region to use for the client.
    *
    * @param region The region to use for the client.
    *
    * @return The AmazonMinervaClientBuilder instance.
    */
   public final AmazonMinervaClientBuilder withRegion(final String region)
   {
      // Only region is null-checked here; a null passed to withDeviceType is stored as is and
      // makes build() fail with a NullPointerException from isEmpty() instead of an
      // IllegalStateException.
      Objects.requireNonNull(region, "parameter region cannot be null");
      mRegion = region;
      return this;
   }

   /**
    * Sets the device type for the client.
    *
    * @param deviceType The device type for the client.
    *
    * @return The AmazonMinervaClientBuilder instance.
    */
   public final AmazonMinervaClientBuilder withDeviceType(final String deviceType)
   {
      mDeviceType = deviceType;
      return this;
   }

   /**
    * Sets the OAuthProvider for the client.
    *
    * @param oAuthProvider The OAuthProvider for the client.
    *
    * @return The AmazonMinervaClientBuilder instance.
    */
   public final AmazonMinervaClientBuilder withOAuthProvider(final OAuthProvider oAuthProvider)
   {
      mOAuthProvider = oAuthProvider;
      return this;
   }

   /**
    * Sets the ChildProfileVerifier for the client.
    *
    * @param childProfileVerifier The ChildProfileVerifier for the client.
    *
    * @return The AmazonMinervaClientBuilder instance.
    */
   public final AmazonMinervaClientBuilder withChildProfileVerifier(
      final ChildProfileVerifier childProfileVerifier)
   {
      mChildProfileVerifier = childProfileVerifier;
      return this;
   }

   /**
    * Sets the UserControlVerifier for the client.
    *
    * @param userControlVerifier The UserControlVerifier for the client.
    *
    * @return The AmazonMinervaClientBuilder instance.
    */
   public final AmazonMinervaClientBuilder withUserControlVerifier(
      final UserControlVerifier userControlVerifier)
   {
      mUserControlVerifier = userControlVerifier;
      return this;
   }

   /**
    * Builds an <code>AmazonMinerva</code> client based on the configurations
    * provided.
    *
    * @return An <code>AmazonMinerva</code> client.
    */
   public final AmazonMinerva build() throws IllegalStateException
   {
      // Checks run in this order, so only the first missing setting is reported. The non-anonymous
      // customer id provider, device id, app config id and marketplace id are optional and pass
      // through unchecked.
      if (mRegion.isEmpty() == true)
      {
         throw new IllegalStateException(
            "withRegion must be called with a valid region before build.");
      }
      if (mDeviceType.isEmpty() == true)
      {
         throw new IllegalStateException(
            "withDeviceType must be called with a valid deviceType before build.");
      }
      if (mOAuthProvider == null)
      {
         throw new IllegalStateException(
            "withOAuthProvider must be called before build.");
      }
      if (mChildProfileVerifier == null)
      {
         throw new IllegalStateException(
            "withChildProfileVerifier must be called before build.");
      }
      if (mUserControlVerifier == null)
      {
         throw new IllegalStateException(
            "withUserControlVerifier must be called before build.");
      }
      // The platform (Fire OS or plain Android) is chosen inside AmazonMinervaImpl, not here, so
      // the same builder works on both.
      return new AmazonMinervaImpl(mContext,
                                   mRegion,
                                   mDeviceType,
                                   mOAuthProvider,
                                   mChildProfileVerifier,
                                   mUserControlVerifier,
                                   mNonAnonymousCustomerIdProvider,
                                   mNonAnonymousDeviceId,
                                   mCustomAppConfigId,
                                   mIsUseDES,
                                   mIsRunInitialUpload,
                                   mMarketplaceId);
   }
}
