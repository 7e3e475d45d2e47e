package com.amazon.alexa.datastore.configuration;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;

import java.util.Collections;

/**
 * Runs one Arcus configuration sync per scheduled job on the main thread and reports its
 * wall-clock duration as a latency metric.
 */
public class ArcusSyncJobService extends JobService {
  private static final String TAG = ArcusSyncJobService.class.getName();

  private MetricsManager mMetricsManager;

  protected MetricsManager createMetricsManagerInstance(Context context) {
    return new MetricsManager(context);
  }

  protected MetricsManager getMetricsManager() {
    return mMetricsManager;
  }

  /**
   * Syncs the arcus configuration during scheduled jobs
   *
   * @param params the arcus sync job parameters
   * @return Returns whether the job is still running (and there is more work to do)
   */
  @Override
  public boolean onStartJob(JobParameters params) {
    Log.i(TAG, "onStartJob called for ArcusSyncJobService");
    long startTime = System.currentTimeMillis();
    // A fresh metrics manager is created on every job start, so the field only reflects the most
    // recent run; subclasses can override the factory to inject another instance.
    mMetricsManager = createMetricsManagerInstance(getApplicationContext());
    getMetricsManager().init();
    String metricEventId = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.ArcusConfigSyncJob.name());

    ArcusServiceWrapper arcusServiceWrapper = getArcusServiceWrapper(getApplicationContext());
    // The sync runs synchronously inside onStartJob, so the measured latency covers the whole call
    // and the job is finished when it returns.
    arcusServiceWrapper.syncArcusRemoteConfig();

    getMetricsManager().recordDimensions(metricEventId, Collections.singletonList(
            new Pair<>("DS_Arcus_Sync_Latency", System.currentTimeMillis() - startTime)),
            true);
    Log.i(TAG, "onStartJob for ArcusSyncJobService finished");
    // False tells the scheduler all work is done, so jobFinished is never needed and the wake lock
    // is released right away.
    return false;
  }

  /**
   * Callback that will be invoked by the Android OS when the job is going to be cancelled
   * @param params Set of parameters used to configure the job
   * @return Whether the Job should be rescheduled
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    Log.d(TAG, "Job cancelled before completion");
    // Returning false means a cancelled run is not rescheduled; the next periodic run performs the
    // sync instead.
    return false;
  }

  protected ArcusServiceWrapper getArcusServiceWrapper(Context context) {
    return new ArcusServiceWrapper(context);
  }
}
