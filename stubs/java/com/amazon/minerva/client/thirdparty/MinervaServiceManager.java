// Stand-in for the generic metrics client library (not served by any registry).
// The upload service is not rebuilt; this holds only the parts that the client shuts down or reads.
package com.amazon.minerva.client.thirdparty;

import com.amazon.minerva.client.thirdparty.sample.MetricEventSampler;
import com.amazon.minerva.client.thirdparty.storage.BatchCreator;
import com.amazon.minerva.client.thirdparty.storage.StorageManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Parts of the metrics upload service. */
public final class MinervaServiceManager {
    public ExecutorService mMetricsTransmissionManager;
    public StorageManager mStorageManager;
    public BatchCreatorManager mBatchCreatorManager;
    public ConfigurationManager mConfigurationManager;

    /** Batch creators by storage priority. */
    public static final class BatchCreatorManager {
        public Map<String, BatchCreator> mapStoragePriorityToBatchCreator;
    }

    /** The service's configuration. */
    public static final class ConfigurationManager {
        public MetricsConfigurationHelper mMetricsConfigurationHelper;
    }

    /** The metrics part of the service's configuration. */
    public static final class MetricsConfigurationHelper {
        public MetricEventSampler.SamplingConfiguration mSamplingConfiguration;
    }
}
