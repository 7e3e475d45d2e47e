package com.amazon.minerva.client.common.api;

/**
 * The <code>AmazonMinerva</code> interface provides methods for calling the
 * Minerva client.
 */
public interface AmazonMinerva
{
   // Public Method(s)

   /**
    * Allows {@link MetricEvent}s to be recorded.
    *
    * @param metricEvent The MetricEvent to record.
    */
   void record(MetricEvent metricEvent);

   /**
    * Shuts down the AmazonMinerva client.
    */
   void shutdown();
}
