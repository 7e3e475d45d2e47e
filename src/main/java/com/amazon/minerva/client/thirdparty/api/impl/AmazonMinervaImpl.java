/*
 * Sends each metric event through validation, throttling and sampling, then passes the survivors
 * to the service adapter for recording. Shutdown records pending KPI events before any component
 * stops. It then stops transmission, the queue TTL purger and every batch creator, and last quits
 * the adapter's main thread. All state is reached through the one client built in the constructor.
 */
package com.amazon.minerva.client.thirdparty.api.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.MinervaServiceManager;
import com.amazon.minerva.client.thirdparty.api.AggregatedMetricEvent;
import com.amazon.minerva.client.thirdparty.api.AmazonMinerva;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;
import com.amazon.minerva.client.thirdparty.kpi.KPIMetric;
import com.amazon.minerva.client.thirdparty.kpi.PeriodicKPIReporter;
import com.amazon.minerva.client.thirdparty.metric.DataPointEnvelope;
import com.amazon.minerva.client.thirdparty.metric.Timestamp;
import com.amazon.minerva.client.thirdparty.sample.LocalSamplingKeyGenerator;
import com.amazon.minerva.client.thirdparty.sample.MetricEventSampler;
import com.amazon.minerva.client.thirdparty.storage.BatchCreator;
import com.amazon.minerva.client.thirdparty.storage.StorageManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This AmazonMinervaImpl class provides APIs for Minerva local base class.
 */
public final class AmazonMinervaImpl implements AmazonMinerva {
    /**
     * An instance of {@link AmazonMinervaAndroidClient}.
     */
    protected AmazonMinervaAndroidClient mAmazonMinervaClient;

    /**
     * Creates the Android client backing this instance.
     *
     * @param context This is the application context.
     */
    public AmazonMinervaImpl(final Context context,
                             final MinervaServiceAndroidAdapter minervaServiceAndroidAdapter,
                             final String appName,
                             final String version) {
        this.mAmazonMinervaClient = new AmazonMinervaAndroidClient(context,
                minervaServiceAndroidAdapter, appName, version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void record(final MetricEvent metricEvent) {
        AmazonMinervaAndroidClient client = this.mAmazonMinervaClient;
        // Aggregated events are flattened into key-value pairs first, so the later steps and the
        // data point conversion work on pairs.
        if (metricEvent instanceof AggregatedMetricEvent) {
            ((AggregatedMetricEvent) metricEvent).convertAggregatedToKeyValuePairs();
        }
        // Validation sits outside the try block, so an exception thrown here reaches the caller
        // instead of being logged.
        if (!client.isMetricEventValid(metricEvent)) {
            return;
        }
        // Any exception from throttling, sampling or recording is logged and swallowed here, and
        // the event is then left uncleared.
        try {
            // Throttling runs only when the switch is exactly 1; any other value skips the
            // throttler.
            int throttleSwitch = client.mThrottleConfiguration.mThrottleSwitch;
            if (throttleSwitch == 1
                    && client.mMetricEventThrottler.shouldThrottleMetricEvent(metricEvent)) {
                client.reportKPI(KPIMetric.THROTTLE.metricName, metricEvent.mMetricGroupId);
                Log.w(AmazonMinervaAndroidClient.TAG,
                        String.format("metricEvent was throttled. metricGroupId: %s, schemaId: %s",
                        metricEvent.mMetricGroupId, metricEvent.mSchemaId));
                return;
            }
            MetricEventSampler sampler = client.mMetricEventSampler;
            int samplingRate = metricEvent.mSamplingRate;
            // Out-of-range rates fall back to the configured default sampling rate
            if (samplingRate < 0 || samplingRate > 100) {
                // This overwrites the sampler's shared configuration field with the current one,
                // so later reads of the field also see it. For example, a rate of -1 or 101 takes
                // the configured default.
                sampler.mSamplingconfiguration = sampler.mMinervaServiceAndroidAdapter.mMinervaServiceManager.mConfigurationManager.mMetricsConfigurationHelper.mSamplingConfiguration;
                samplingRate = sampler.mSamplingconfiguration.mDefaultSamplingRate;
            }
            // An event is kept only when its rate is strictly greater than the key. With a rate of
            // 30, a key of 29 records the event, while a key of 30 drops it and reports a sampling
            // KPI.
            if (!(samplingRate > LocalSamplingKeyGenerator.getLocalSamplingKey())) {
                client.reportKPI(KPIMetric.SAMPLE.metricName, metricEvent.mMetricGroupId);
                return;
            }
            metricEvent.mClientTimestamp = Timestamp.now();
            // The zone offset in milliseconds is cut down to whole minutes. For example, 19800000
            // ms becomes 330.
            client.mMinervaServiceAndroidAdapter.record(client.region, metricEvent.mMetricGroupId,
                    metricEvent.mSchemaId, metricEvent.mMetricEventId.toString(), metricEvent.mClientTimestamp.epochMillis,
                    (int) TimeUnit.MILLISECONDS.toMinutes(metricEvent.mClientTimestamp.getTimeZoneOffset()),
                    DataPointEnvelope.convertToEnvelopes(metricEvent.getKeyValuePairsAsDataPoints()));
            // The event is cleared only after the adapter accepted it without throwing.
            metricEvent.clear();
        } catch (Exception e) {
            Log.e(AmazonMinervaAndroidClient.TAG,
                    "Exception happens during metric event record: " + e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void shutdown() {
        AmazonMinervaAndroidClient client = this.mAmazonMinervaClient;
        Log.i(AmazonMinervaAndroidClient.TAG, "Shutting down the Minerva Client and write metrics from memory to disk.");
        PeriodicKPIReporter kpiReporter = client.mMinervaServiceAndroidAdapter.mPeriodicKPIReporter;
        Log.i(PeriodicKPIReporter.TAG, "Shutdown was invoked.");
        // KPI events are recorded before any component is stopped.
        kpiReporter.recordKPIMetricEvents();
        MinervaServiceAndroidAdapter adapter = client.mMinervaServiceAndroidAdapter;
        if (adapter.mMinervaServiceManager != null) {
            MinervaServiceManager serviceManager = adapter.mMinervaServiceManager;
            serviceManager.mMetricsTransmissionManager.shutdown();
            // Stop the periodic queue TTL purger
            StorageManager storageManager = serviceManager.mStorageManager;
            // The purger's active flag is cleared before its executor shuts down.
            storageManager.mQueuesTTLPurger.mIsActive.set(false);
            storageManager.mQueueTTLPurgerExecutor.shutdown();
            try {
                // The executor gets up to 5000 ms to finish, then a forced stop and another 5000
                // ms, so this step waits about 10 seconds at most.
                if (!storageManager.mQueueTTLPurgerExecutor.awaitTermination(5000L, TimeUnit.MILLISECONDS)) {
                    storageManager.mQueueTTLPurgerExecutor.shutdownNow();
                    if (!storageManager.mQueueTTLPurgerExecutor.awaitTermination(5000L, TimeUnit.MILLISECONDS)) {
                        Log.e(StorageManager.TAG, "stopQueueTTLPeriodicPurger, Thread pool did not terminate.");
                    }
                }
            } catch (InterruptedException e) {
                storageManager.mQueueTTLPurgerExecutor.shutdownNow();
                Log.e(StorageManager.TAG, "stopQueueTTLPeriodicPurger, Thread pool interrupted on shutdown.", e);
                // The thread's interrupt status is restored after the forced stop, so callers can
                // still see the interrupt.
                Thread.currentThread().interrupt();
            }
            for (Map.Entry<String, BatchCreator> entry : serviceManager.mBatchCreatorManager.mapStoragePriorityToBatchCreator.entrySet()) {
                entry.getValue().shutdown();
            }
        }
        // Without a main thread there is nothing left to quit, so shutdown ends after the storage
        // steps.
        if (adapter.mMainThread == null) {
            Log.w(MinervaServiceAndroidAdapter.TAG, "Shutdown: HandlerThread is null - nothing to do in shutdown.");
            return;
        }
        adapter.mMainThread.quit();
        try {
            // The join waits at most 120000 ms (two minutes) and returns normally even if the
            // thread is still alive.
            adapter.mMainThread.join(120000L);
            Log.w(MinervaServiceAndroidAdapter.TAG, "Shutdown: (super) Shutting down...");
        } catch (InterruptedException e) {
            // An interrupt while joining is turned into an unchecked exception, so shutdown fails
            // loudly instead of returning.
            throw new RuntimeException("System service shutdown failed", e);
        }
    }
}
