package com.amazon.alexa.datastore.configuration;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * The scheduler class which will schedule periodic job.
 */
public class ArcusSyncJobScheduler {
    private static final String TAG = ArcusSyncJobScheduler.class.getName();
    /**
     * Job id of {@link ArcusSyncJobService}
     */
    public static final int JOB_ID = ArcusSyncJobScheduler.class.getName().hashCode();

    private final JobScheduler mJobScheduler;
    private final Context mContext;

    public ArcusSyncJobScheduler(Context context, JobScheduler jobScheduler) {
        mJobScheduler = jobScheduler;
        mContext = context;
        Log.d(TAG, "inside ArcusSyncJobScheduler constructor");
    }

    /**
     * Schedule a arcus sync job with task identified as {@link ArcusSyncJobService}.
     *
     * @return true if scheduling is successful false otherwise.
     */
    public boolean scheduleJob(int schedulingIntervalInMilliSec) {
        Log.i(TAG, String.format("Scheduling Periodic ArcusSyncJobScheduler Job with Id:%d and sync interval:%d ms", JOB_ID,
                schedulingIntervalInMilliSec));
        /**
         * Component name of the job service to pass in the job info constructor.
         */
        ComponentName serviceName = new ComponentName(mContext, ArcusSyncJobService.class);
        /**
         * Constructing job info object to be passed to the ArcusSyncJobService
         */
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID, serviceName)
            .setPersisted(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, String.format("Setting Periodic Time with Flex Interval for API level above 24." +
                    " Job Interval Time:%d ms and " +
                    "FLEX TIME: %d ms", schedulingIntervalInMilliSec,
                ArcusConfigurationConstants.FLEX_TIME_MILLISEC));
            // From Android N the job may run in the last 15 minutes of each period. The platform
            // rejects intervals below its minimum.
            jobInfoBuilder.setPeriodic(schedulingIntervalInMilliSec,
                ArcusConfigurationConstants.FLEX_TIME_MILLISEC);
        } else {
            Log.d(TAG, String.format("Setting Periodic Time without Flex Interval for API level below 24. Job Interval Time in ms: %d",
                schedulingIntervalInMilliSec));
            jobInfoBuilder.setPeriodic(schedulingIntervalInMilliSec);
        }
        JobInfo jobInfo = jobInfoBuilder.build();
        try {
            int jobStatus = mJobScheduler.schedule(jobInfo);
            if (jobStatus == JobScheduler.RESULT_SUCCESS) {
                Log.d(TAG, "ArcusSyncJobScheduler Job scheduled successfully");
                return true;
            } else {
                Log.e(TAG, "ArcusSyncJobScheduler Job scheduling failed");
                return false;
            }
        } catch (Exception exception) {
            Log.e(TAG, String.format("Problem in scheduling ArcusSyncJobService. Description:%s", exception.toString()));
            return false;
        }
    }

    /**
     * Cancels the arcus sync job
     */
    public void cancelJob() {
        mJobScheduler.cancel(JOB_ID);
        Log.d(TAG, "Job cancelled");
    }
}
