/*
 * Wraps the Android metric event and translates the common add calls onto it. Predefined keys are
 * mapped one to one to the Android enum and stored as placeholders. Booleans are checked and then
 * written straight into the event's key-value map, while longs and strings go through the event's
 * own methods.
 */
package com.amazon.minerva.client.common.internal.android;

import android.util.Log;

import com.amazon.minerva.client.common.api.Predefined;
import com.amazon.minerva.client.common.internal.MetricEventAdapter;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;
import com.amazon.minerva.client.thirdparty.metric.ValueType;

/**
 * The wrapped event is package-visible so that AndroidAmazonMinervaAdapter can hand it to the
 * Android client when recording.
 */
public final class AndroidMetricEventAdapter implements MetricEventAdapter
{
   // Package Data Member(s)

   MetricEvent mAndroidMetricEvent;

   // Public Constructor(s)

   public AndroidMetricEventAdapter(final String namespace, final String contributingDataType)
   {
      // The schema version that MetricEvent receives is not used on this path; only namespace and
      // data type reach the Android event.
      mAndroidMetricEvent = new MetricEvent(namespace, contributingDataType);
   }

   // Protected Constructor(s)

   protected AndroidMetricEventAdapter()
   {

   }

   // Public Method(s)

   @Override
   public final void addPredefined(final Predefined key)
   {
      final com.amazon.minerva.client.thirdparty.api.Predefined mappedKey;
      // Each supported constant maps to the Android constant of the same name; passing null throws
      // NullPointerException from the switch itself.
      switch (key)
      {
         case SOFTWARE_VERSION:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.SOFTWARE_VERSION;
            break;
         }
         case SOFTWARE_VERSION_FINGERPRINT:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.SOFTWARE_VERSION_FINGERPRINT;
            break;
         }
         case OS_FILE_TAG:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.OS_FILE_TAG;
            break;
         }
         case BUILD_TYPE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.BUILD_TYPE;
            break;
         }
         case PLATFORM:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.PLATFORM;
            break;
         }
         case MODEL:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.MODEL;
            break;
         }
         case HARDWARE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.HARDWARE;
            break;
         }
         case DEVICE_TYPE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_TYPE;
            break;
         }
         case DEVICE_ID:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_ID;
            break;
         }
         case CUSTOMER_ID:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.CUSTOMER_ID;
            break;
         }
         case MARKETPLACE_ID:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.MARKETPLACE_ID;
            break;
         }
         case COUNTRY_OF_RESIDENCE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.COUNTRY_OF_RESIDENCE;
            break;
         }
         case DEVICE_LANGUAGE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_LANGUAGE;
            break;
         }
         case OTA_GROUP_NAME:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.OTA_GROUP_NAME;
            break;
         }
         case TIME_ZONE:
         {
            mappedKey = com.amazon.minerva.client.thirdparty.api.Predefined.TIME_ZONE;
            break;
         }
         // Any constant without a case is logged and ignored, leaving the event and its
         // invalid-pair count unchanged.
         default:
         {
            Log.e("AndroidMetricEventAdapt", "ERROR - " + key.name() + " is not supported at this time");
            return;
         }
      }

      final MetricEvent androidMetricEvent = mAndroidMetricEvent;
      if (mappedKey != null)
      {
         // Predefined keys are stored with an empty symbol placeholder value
         if (androidMetricEvent.mKeyValuePairs.containsKey(mappedKey.key) == false)
         {
            // A key that is already present is left alone, so a second call with the same
            // predefined key does not replace an existing value.
            androidMetricEvent.mKeyValuePairs.put(mappedKey.key, ValueType.SYMBOL.of(""));
         }
      }
      else
      {
         Log.e(MetricEvent.TAG, "The arguments for adding predefined key value pairs should not be null.");
         androidMetricEvent.mNumInvalidKeyValuePairs++;
      }
   }

   @Override
   public final void addBoolean(final String key, final boolean value)
   {
      final MetricEvent androidMetricEvent = mAndroidMetricEvent;
      // The boolean is stored only when the event's custom-key check accepts the key; otherwise
      // this method adds nothing itself.
      if (androidMetricEvent.IsCustomKeyValid(key) == true)
      {
         // The value is wrapped as a BOOLEAN typed value and written straight into the event's
         // map.
         androidMetricEvent.mKeyValuePairs.put(key, ValueType.BOOLEAN.of(value));
      }
   }

   @Override
   public final void addLong(final String key, final long value)
   {
      // Long and string values use the event's own add methods, so any checks they apply are those
      // of the Android event.
      mAndroidMetricEvent.addLong(key, value);
   }

   @Override
   public final void addString(final String key, final String value)
   {
      mAndroidMetricEvent.addString(key, value);
   }
}
