package com.amazon.alexa.datastore.configuration;

import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ARCUS_FIRST_SYNC;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ARCUS_SYNC_INTERVAL;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.DEFAULT_SYNC_INTERVAL_MINS;

import android.annotation.TargetApi;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcusSyncInitializer {

    private static final String TAG = ArcusSyncInitializer.class.getName();
    private ArcusServiceWrapper mArcusServiceWrapper;
    private final Context mContext;

    public ArcusSyncInitializer(Context context) {
        mContext = context;
        Log.d(TAG, "Inside ArcusSyncInitializer constructor");
    }

    public void init(int schedulingIntervalInMinutes) {
        initializeArcusSyncConfig(schedulingIntervalInMinutes);
    }

    void initializeArcusSyncConfig(final int schedulingIntervalInMinutes) {
        // Before Android N there is no locked-user state to check, so scheduling happens right
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            final boolean isUnlocked = userManager.isUserUnlocked();
            if (!isUnlocked) {
                // While the user is locked, no job is scheduled now. The receiver schedules it on
                // ACTION_USER_UNLOCKED and then unregisters itself.
                registerUnlockReceiver();/* User has not unlocked phone yet.
                                    This function will register receiver which will notify when user unlocks
                                    phone for first time* */
                Log.i(TAG, "User is locked or device is in boot mode. reading and updating default config");
                return;
            }
        }
        scheduleArcusRefreshJob(schedulingIntervalInMinutes);
    }

    ArcusServiceWrapper createArcusWrapperInstance(Context context) {
        return new ArcusServiceWrapper(context);
    }

    /**
     * Method to persist the sync interval and first sync flag in SharedPreference.
     */
    public void updateSyncDataInPreference(int syncIntervalMins, boolean isFirstSyncExecuted) {
        //Initialize Shared Preference manager
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ARCUS_FIRST_SYNC, isFirstSyncExecuted);
        editor.putInt(ARCUS_SYNC_INTERVAL, syncIntervalMins);
        // apply() writes asynchronously. The first-sync flag and the interval are stored together
        // so they stay consistent.
        editor.apply();
    }

    /**
     * This method fetches the sync interval from preferences, or from the default
     * configuration before the first sync.
     *
     * @return Sync Interval in minutes.
     */
    public int getArcusSyncInterval() {
        int syncIntervalMins = DEFAULT_SYNC_INTERVAL_MINS;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final boolean isFirstSyncExecuted = prefs.getBoolean(ARCUS_FIRST_SYNC, false);
        // Before the first successful schedule, the interval comes from the bundled default
        // config. If that is unreadable, 1440 is used.
        if (!isFirstSyncExecuted) {
            Log.i(TAG, "SarasDataStoreApplication is scheduling the ArcusSyncJobScheduler for the first time");
            // This builds a full ArcusServiceWrapper, including a new configuration manager, just
            // to read the defaults.
            mArcusServiceWrapper = createArcusWrapperInstance(mContext);
            final String defaultConfig = mArcusServiceWrapper.getDefaultConfig();
            //reading sync schedule from default arcus configuration
            if (defaultConfig != null) {
                try {
                    final JSONObject config = new JSONObject(defaultConfig);
                    syncIntervalMins = config.getInt(ARCUS_SYNC_INTERVAL);
                } catch (JSONException e) {
                    Log.d("Error", e.toString());
                }
            }
        } else {
            syncIntervalMins = prefs.getInt(ARCUS_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL_MINS);
        }
        return syncIntervalMins;
    }

    /**
     * Method which will return a new instance of {@link ArcusSyncJobScheduler}.
     */
    ArcusSyncJobScheduler getArcusJobScheduler(final Context context, final JobScheduler jobScheduler) {
        return new ArcusSyncJobScheduler(context, jobScheduler);
    }

    /**
     * Method to cancel older jobs and schedule a new periodic job.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void scheduleArcusRefreshJob(int syncIntervalMins) {
        final JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Log.d(TAG, "Trying to Cancel previous stale ArcusSyncJobService");
        final boolean shouldScheduleNewJob = cancelPreviousJobsAndCheckJobSchedule(jobScheduler, syncIntervalMins);
        if (shouldScheduleNewJob) {
            // Minutes are scaled to milliseconds in int arithmetic, so intervals above 35791
            // minutes overflow. For example, 1440 minutes gives 86,400,000 ms.
            final int jobInterval = syncIntervalMins * 60 * 1000; // converting sync interval to milliseconds
            final boolean jobScheduledSuccessfully = getArcusJobScheduler(mContext, jobScheduler).scheduleJob(jobInterval);
            if (jobScheduledSuccessfully) {
                // The interval and first-sync flag are persisted only on success, so a failed
                // schedule is retried on a later call.
                updateSyncDataInPreference(syncIntervalMins, true);
            } else {
                Log.e(TAG, "Error while scheduling arcus periodic sync job");
            }
        } else {
            Log.i(TAG, "Returning from scheduleArcusRefreshJob due to same arcus sync interval");
        }
    }

    /**
     * Method which will cancel the previous periodic jobs with a stale interval and
     * report whether a new job should be scheduled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean cancelPreviousJobsAndCheckJobSchedule(JobScheduler jobScheduler, int newSyncInterval) {
        final List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        boolean shouldScheduleNewJob = true;
        if (allPendingJobs != null) {
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo.getId() == ArcusSyncJobScheduler.JOB_ID) {
                    // This compares the stored interval, not the pending job's own period, against
                    // the new value.
                    final int currentSyncInterval = getArcusSyncInterval();
                    /**
                     * if current sync interval differs from previously scheduled sync interval
                     * cancel the older job with previous scheduled interval and schedule a new job
                     * with latest sync interval
                     */
                    if (currentSyncInterval != newSyncInterval) {
                        Log.i(TAG, String.format("Cancelling the previously scheduled stale job with job id:%s " +
                            "and sync interval:%d", jobInfo.getId(), currentSyncInterval));
                        // A stale job is cancelled here, and shouldScheduleNewJob stays true so a
                        // replacement is scheduled.
                        jobScheduler.cancel(jobInfo.getId());
                    } else {
                        // A matching job already exists, so scheduling is skipped to avoid
                        // resetting its period.
                        shouldScheduleNewJob = false;
                    }
                }
            }
        }
        return shouldScheduleNewJob;
    }

    /**
     * BroadcastReceiver to listen system generated user unlock intent
     */
    private final BroadcastReceiver mDeviceUnlockReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received device unlock intent. Fetching Arcus Config from cloud");
            int schedulingIntervalInMinutes = getArcusSyncInterval();
            scheduleArcusRefreshJob(schedulingIntervalInMinutes);
            unregisterUnlockReceiver();
        }
    };

    /**
     * Method to unregister unlock receiver after arcus sync job is scheduled
     */
    @TargetApi(Build.VERSION_CODES.M)
    void unregisterUnlockReceiver() {
        // This throws IllegalArgumentException if the receiver was not registered on this same
        // context.
        mContext.unregisterReceiver(mDeviceUnlockReceiver);
    }

    /**
     * Method which will register device unlock broadcast receiver to schedule Arcus sync job after
     * get the latest Arcus sync interval
     */
    @TargetApi(Build.VERSION_CODES.M)
    void registerUnlockReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        Log.d(TAG, "Registering BroadcastReceiver for ACTION_USER_UNLOCKED intent.");
        mContext.registerReceiver(mDeviceUnlockReceiver, intentFilter);
    }
}
