/*
 * Declares the four add operations a platform metric event must accept; MetricEvent forwards each
 * of its add calls here unchanged.
 */
package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.Predefined;

public interface MetricEventAdapter
{
   // Public Method(s)

   void addPredefined(final Predefined key);

   void addBoolean(final String key, final boolean value);

   void addLong(final String key, final long value);

   void addString(final String key, final String value);
}
