package com.amazon.alexa.datastore.modules;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

/**
 * Schedules periodic job using {@link DataRefreshJobScheduler} .
 */
public class DataRefreshJobInitializer {
    public static final String TAG = DataRefreshJobInitializer.class.getName();
    /**
     * This receiver is one-shot: it schedules the job once the user unlocks, then unregisters
     * itself.
     */
    private final BroadcastReceiver mDeviceUnlockReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Received device unlock intent. Scheduling DataRefresh job.");

                    // On receiving unlock Intent, create DataStore job.
                    scheduleDataRefreshJob();

                    // Unregister unlock receiver.
                    unregisterUnlockReceiver();
                }
            };

    @NonNull
    private final Context mContext;

    /**
     * Constructor for DataRefreshJobInitializer
     *
     * @param context from the app using this library.
     */
    public DataRefreshJobInitializer(@NonNull final Context context) {
        mContext = context;
        Log.d(TAG, "Inside DataRefreshJobInitializer constructor");
    }

    /**
     * Initializes the data refresh job.
     */
    public void init() {
        initializeDataRefreshJob();
    }

    /**
     * Sets up periodic job if device is in unlocked mode. If the device is in boot mode or user is locked,
     * then job setup is deferred till device unlock.
     */
    @VisibleForTesting
    void initializeDataRefreshJob() {
        // isUserUnlocked exists only from API 24, so older devices schedule at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);

            if (!userManager.isUserUnlocked()) {
                // Device is either in boot mode or user is locked.
                registerUnlockReceiver();
                Log.i(
                        TAG,
                        "User is locked or device is in boot mode. Delaying the creation of data"
                                + " refresh job scheduler");
            } else {
                // User is unlocked
                scheduleDataRefreshJob();
            }
        } else {
            scheduleDataRefreshJob();
        }
    }

    /**
     * Schedules the DataRefresh Scheduler if the job is not already scheduled and Data Refresh is enabled.
     * Cancels previously scheduled job if Data Refresh is disabled.
     */
    @VisibleForTesting
    void scheduleDataRefreshJob() {
        JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.wtf(TAG, "Scheduler is null hence not scheduling/cancelling job");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (!isRefreshSchedulerEnabled()) {
            Log.i(TAG, "Disabling Refresh Scheduler");
            cancelPreviousJobs(jobScheduler);
            return;
        }
        boolean jobServiceOn = isJobServiceOn(mContext, jobScheduler);
        // Unlike the scheduler flag, this cloud flag defaults to true when unset, and a null
        // preferences object counts as disabled.
        boolean dsmEnabled = (prefs == null) ? false : prefs.getBoolean("data_refresh_module_enabled", true);
        Log.i(TAG,
                String.format("DataRefresh Enable:%b and Datarefresh job already scheduled:%b",dsmEnabled,jobServiceOn));
        // Cancel previously scheduled jobs if they are scheduled and datarefresh is not enabled
        if(jobServiceOn && !dsmEnabled){
            Log.d(TAG,"Cancelling previous stale jobs");
            cancelPreviousJobs(jobScheduler);
        }
        // Scheduling happens only when no job with this id is pending and the module is enabled,
        // so at most one job is scheduled from here.
        if (jobServiceOn || !dsmEnabled) {
            Log.d(TAG,
                    "DataRefreshJob has already been scheduled or DataRefresh is disabled from cloud, No need to schedule again");
            return;
        }
        Log.d(TAG, "DataRefreshJobInitializer is scheduling the DataRefreshJobScheduler for the first time");
        DataRefreshJobScheduler dataRefreshJobScheduler = getDataRefreshJobScheduler(mContext, jobScheduler);
        dataRefreshJobScheduler.scheduleJob();
    }

    @VisibleForTesting
    void cancelPreviousJobs(JobScheduler jobScheduler) {
        // Cancels every pending job that carries the data refresh job id.
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        if (pendingJobs != null) {
            for (JobInfo job : pendingJobs) {
                // Only the refresh job's id is matched; other jobs pending for the app are left
                // alone.
                if (job.getId() == DataRefreshJobScheduler.JOB_ID) {
                    Log.i(TAG, "Cancelling the previously scheduled stale job with job id: " + job.getId());
                    jobScheduler.cancel(job.getId());
                }
            }
        }
    }

    @VisibleForTesting
    boolean isJobServiceOn(Context context, JobScheduler jobScheduler) {
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        if (pendingJobs != null) {
            for (JobInfo job : pendingJobs) {
                if (job.getId() == DataRefreshJobScheduler.JOB_ID) {
                    return true;
                }
            }
        } else {
            Log.d(TAG,"No pending job in the job scheduler hence not checking refresh job status");
        }
        return false;
    }

    @VisibleForTesting
    DataRefreshJobScheduler getDataRefreshJobScheduler(Context context, JobScheduler jobScheduler){
        // The context argument is ignored; the instance's own context is used.
        return new DataRefreshJobScheduler(mContext, jobScheduler);
    }

    /** Registers new receiver to listen for device unlock.
     * */
    @VisibleForTesting
    void registerUnlockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_UNLOCKED);

        Log.d(TAG, "Registering BroadcastReceiver for ACTION_USER_UNLOCKED intent.");
        mContext.registerReceiver(mDeviceUnlockReceiver, filter);
    }

    /**
     * Unregisters the receiver.
     */
    @VisibleForTesting
    void unregisterUnlockReceiver() {
        // unregisterReceiver throws if the receiver is not registered, so this must follow a
        // matching registerUnlockReceiver.
        mContext.unregisterReceiver(mDeviceUnlockReceiver);
    }

    /**
     * Update job enable flag
     *
     * @param enabled enable or disable flag
     */
    @VisibleForTesting
    synchronized void updateRefreshSchedulerEnabledFlag(Boolean enabled) {
        Log.d(TAG, "Updating refresh scheduler enable flag as " + enabled);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("refresh_scheduler_enabled", enabled);
        // apply writes asynchronously, but later reads from the same preferences object see the
        // new value at once.
        editor.apply();
    }

    /**
     * Check if refresh scheduler is enabled
     *
     * @return true if it is enabled
     */
    @VisibleForTesting
    synchronized Boolean isRefreshSchedulerEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(
                        "refresh_scheduler_enabled",
                        true);
    }
}
