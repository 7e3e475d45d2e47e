package com.amazon.alexa.datastore.modules;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Inserts a JobInfo to the {@link JobScheduler} which will be called periodically whenever the conditions are met
 */
public class DataRefreshJobScheduler {
    private static final String TAG = DataRefreshJobScheduler.class.getName();
    private final Context mContext;
    private final JobScheduler mJobScheduler;

    // Unique job id for scheduling purposes
    public static final int JOB_ID = DataRefreshJobScheduler.class.getName().hashCode();

    /**
     * Constructor for {@link DataRefreshJobScheduler}
     *
     * @param context Application context used for creating the ComponentName for {@link DataRefreshJobService}
     * @param jobScheduler jobScheduler jobScheduler obtained from the calling context
     */
    public DataRefreshJobScheduler(@NonNull final Context context,
            @NonNull final JobScheduler jobScheduler) {
        mJobScheduler = jobScheduler;
        mContext = context;
        Log.d(TAG, "inside DataRefreshJobScheduler constructor");
    }

    /**
     * Schedules periodic job with {@link JobScheduler} which runs the {@link DataRefreshJobService} to refresh the data automatically.
     * {@link JobInfo.Builder#setPeriodic(long)} API sets the job's repeat interval. {@link JobInfo.Builder#setPeriodic(long,
     * long)} is only supported starting from API level 24 which takes an extra parameter for a flex time in which the actual job is run.

     * @return boolean whether Job Scheduling was successful
     */
    public boolean scheduleJob() {
        Log.d(TAG, "Scheduling Periodic DataRefreshJobService Job");
        ComponentName componentName = new ComponentName(mContext, DataRefreshJobService.class);

        JobInfo.Builder jobBuilder = new JobInfo.Builder(JOB_ID, componentName)
                                             // continue running the job after its device reboots
                                             .setPersisted(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Setting Periodic Time with Flex Interval for API level above 24. Job Interval Time in ms: "
                            + DataStoreModulesConstant.JOB_INTERVAL_MILLIS + " and FLEX TIME in ms: 300000");
            // The 300000 ms flex means the job may run in the last five minutes of each interval.
            jobBuilder.setPeriodic(DataStoreModulesConstant.JOB_INTERVAL_MILLIS, DataStoreModulesConstant.FLEX_TIME_MILLISEC);
        } else {
            Log.d(TAG, "Setting Periodic Time without Flex Interval for API level below 24. Job Interval Time in ms: "
                            + DataStoreModulesConstant.JOB_INTERVAL_MILLIS);
            jobBuilder.setPeriodic(DataStoreModulesConstant.JOB_INTERVAL_MILLIS);
        }
        JobInfo scheduledJobInfo = jobBuilder.build();

        // Scheduling with an existing id replaces the earlier job instead of adding a second one.
        int resultCode = mJobScheduler.schedule(scheduledJobInfo);
        boolean isSuccess = resultCode == JobScheduler.RESULT_SUCCESS;

        if (isSuccess) {
            Log.d(TAG, "DataRefreshJobScheduler Job scheduled");
        } else {
            Log.e(TAG, "DataRefreshJobScheduler Job scheduling failed");
        }
        return isSuccess;
    }

    /**
     * Cancels the posted job on {@link DataRefreshJobService}
     */
    public void cancelJob() {
        mJobScheduler.cancel(JOB_ID);
        Log.d(TAG, "Job cancelled");
    }
}
