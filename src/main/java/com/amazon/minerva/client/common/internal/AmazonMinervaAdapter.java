package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.MetricEvent;

/**
 * The {@link AmazonMinervaAdapter} interface provides methods for calling the
 * Minerva client.
 */
public interface AmazonMinervaAdapter
{
   // Public Method(s)

   /**
    * Allows {@link MetricEvent}s to be recorded.
    *
    * @param event The MetricEvent to record.
    */
   void record(final MetricEvent event);

   /**
    * Shuts down the AmazonMinerva client.
    */
   void shutdown();
}
