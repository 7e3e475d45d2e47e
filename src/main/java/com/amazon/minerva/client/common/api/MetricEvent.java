package com.amazon.minerva.client.common.api;

import com.amazon.minerva.client.common.internal.MetricEventAdapter;
import com.amazon.minerva.client.common.internal.android.AndroidMetricEventAdapter;
import com.amazon.minerva.client.common.internal.fireos.FireOSMetricEventAdapter;
import com.amazon.minerva.client.common.internal.util.DevicePlatformIdentifierUtil;

/**
 * The <code>MetricEvent</code> class is used to build an instance of a Metric.
 */
public final class MetricEvent
{
   // Private Data Member(s)

   private DevicePlatformIdentifierUtil mDevicePlatformIdentifierUtil = DevicePlatformIdentifierUtil.getInstance();

   // Public Data Member(s)

   public MetricEventAdapter mMetricEventDelegate;

   // Public Constructor(s)

   /**
    * Creates an instance of <code>MetricEvent</code>.
    *
    * @param namespace The namespace of data source contributing metrics.
    * @param contributingDataType The metric data type.
    * @param schemaVersion The schema version of the data type.
    */
   public MetricEvent(final String namespace, final String contributingDataType, final int schemaVersion)
   {
      // The adapter type must match the one AmazonMinervaImpl picks from the same flag, because
      // the Android client casts the delegate to AndroidMetricEventAdapter when recording.
      if (mDevicePlatformIdentifierUtil.mIsDevicePlatformFireOS == true)
      {
         mMetricEventDelegate = new FireOSMetricEventAdapter(namespace, contributingDataType, schemaVersion);
      }
      else
      {
         // On plain Android the schema version is dropped; only Fire OS uses it.
         mMetricEventDelegate = new AndroidMetricEventAdapter(namespace, contributingDataType);
      }
   }

   // Protected Constructor(s)

   protected MetricEvent()
   {

   }

   // Public Method(s)

   /**
    * Adds predefined information to a metric under its predefined key.
    *
    * @param key The predefined information to add to metric.
    */
   public final void addPredefined(final Predefined key)
   {
      // Every add call is forwarded to the platform adapter with no checks of its own, so key
      // rules are those of the adapter.
      mMetricEventDelegate.addPredefined(key);
   }

   /**
    * Adds a custom boolean value to the metric with the given key.
    *
    * @param key The name of this boolean value.
    * @param value The custom boolean value.
    */
   public final void addBoolean(final String key, final boolean value)
   {
      mMetricEventDelegate.addBoolean(key, value);
   }

   /**
    * Adds a custom long value to the metric with the given key.
    *
    * @param key The name of this long value.
    * @param value The custom long value.
    */
   public final void addLong(final String key, final long value)
   {
      mMetricEventDelegate.addLong(key, value);
   }

   /**
    * Adds a custom String value to the metric with the given key.
    *
    * @param key The name of this string value.
    * @param value The custom string value.
    */
   public final void addString(final String key, final String value)
   {
      mMetricEventDelegate.addString(key, value);
   }
}
