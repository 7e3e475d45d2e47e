/*
 * Brings up the native data store and reports the outcome. init passes the app data directory and
 * a lazily created key provider to the native wrapper. It then blocks the calling thread on a
 * latch until the native callback reports success or failure, or five seconds pass. On success it
 * also triggers an Arcus remote-config sync and registers a metrics recorder with the native side.
 * Both outcomes record a success flag and the latency against one metric event.
 */
package com.amazon.alexa.datastore.app;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.callback.InitResultCallback;
import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsRecorderFactory;
import com.amazon.alexa.datastore.configuration.ArcusServiceWrapper;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.crypto.KeyProviderUtils;
import com.amazon.alexa.datastore.service.DataStoreNativeWrapper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Initializes the Data Store. */
public class SarasDataStoreInitializer {

    public static final String TAG = "SarasDataStoreInitializer";
    /**
     * Longest time, in seconds, that init waits for the native callback; on timeout init just logs
     * and returns.
     */
    private static final long CONNECTION_TIMEOUT_SEC = 5;

    private KeyProvider mKeyProvider;

    private MetricsManager mMetricsManager;
    private DataStoreNativeWrapper mDataStoreNativeWrapper;
    private String mStorePath;

    private Context mContext;

    public SarasDataStoreInitializer(Context context, MetricsManager metricsManager) {
        mContext = context;
        mMetricsManager = metricsManager;
        // Store files live in the application's private data directory.
        mStorePath = mContext.getApplicationInfo().dataDir;
        mDataStoreNativeWrapper = new DataStoreNativeWrapper();
    }

    /**
     * Synchronized so concurrent callers share one KeyProvider instead of each creating their own.
     */
    synchronized KeyProvider getKeyProvider() {
        if (mKeyProvider == null) {
            mKeyProvider = KeyProviderUtils.getKeyProviderCallback(mContext);
        }

        return mKeyProvider;
    }

    /**
     * Protected factory; a subclass can override it to supply a different wrapper.
     */
    protected ArcusServiceWrapper getArcusServiceWrapper(Context context) {
        return new ArcusServiceWrapper(context);
    }

    public void init() {
        final long startTime = System.currentTimeMillis();
        // Both callbacks record into this same event id, so each init call fills exactly one
        // event.
        final String metricID = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.DSApplication.name());

        // Count of one: whichever callback fires first releases the wait. If the callback fires
        // before await is reached, await returns at once.
        final CountDownLatch initLatch = new CountDownLatch(1);
        Log.d(TAG, "Initializing native DataStore service");
        mDataStoreNativeWrapper.init(mStorePath, getKeyProvider(), new InitResultCallback() {
            @Override
            public void onSuccess() {
                getArcusServiceWrapper(mContext).syncArcusRemoteConfig();
                mMetricsManager.recordDimensions(metricID, Arrays.asList(
                        new Pair<>(
                                "DS_InitAPI_Success",
                                true),
                        new Pair<>(
                                "DS_InitAPI_Latency",
                                System.currentTimeMillis() - startTime)), true);
                Log.d(TAG, "Successfully created native service instance");
                // Done only on the success path; a failed init registers no recorder.
                registerNativeMetricsRecorder();
                initLatch.countDown();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mMetricsManager.recordDimensions(metricID, Arrays.asList(
                        new Pair<>(
                                "DS_InitAPI_Success",
                                false),
                        new Pair<>(
                                "DS_InitAPI_Latency",
                                System.currentTimeMillis() - startTime)), true);
                Log.wtf(TAG, "Failed to initialize native Data Store. Error- " + errorCode + " : " + errorMessage);
                initLatch.countDown();
            }
        });

        try {
            // await returns false on timeout. The callback can still arrive later and do its work
            // after init has returned.
            if (!initLatch.await(CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                Log.wtf(TAG, "Connection timed out while connecting to native client.");
            }
        } catch (InterruptedException e) {
            Log.wtf(TAG, "Init CountdownLatch interrupted.", e);
        }
    }

    /**
     * A failed registration is only logged as a warning; it does not change the recorded init
     * result.
     */
    void registerNativeMetricsRecorder() {
        boolean isRegistered = mDataStoreNativeWrapper.registerMetricsRecorder(getMetricRecorderCallback());
        if (isRegistered) {
            Log.d(TAG, "MetricsRecorder registration successful");
        } else {
            Log.w(TAG, "MetricsRecorder registration unsuccessful");
        }
    }

    MetricRecorderCallback getMetricRecorderCallback() {
        return MetricsRecorderFactory.getMetricRecorderCallbackInstance(mMetricsManager);
    }
}
