/*
 * Runs a scheduled Package Manager job by starting PackageManagerBootCompleteHandlerService, in
 * the foreground from Android O on, and then reports the job finished at once. The actual work
 * runs in that service, not in this job.
 */
package com.amazon.alexa.datastore.packagemanager.directive;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Job scheduler service for scheduling tasks pertaining to Package Manager.
 */

public class EspressoShotPackageManagerSchedulerService extends JobService {
    private static final String TAG = EspressoShotPackageManagerSchedulerService.class.getName();


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Scheduling job with jobID:" + params.getJobId());
        startTask();
        // The job is marked done as soon as the service is started, and false asks for no
        // reschedule.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule if the job is stopped before it has
        // finished.
        return true;
    }

    /**
     * Start the bulk of the work to be done for the package manager.
     */
    void startTask() {
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, PackageManagerBootCompleteHandlerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The started service must call startForeground soon after, which
            // PackageManagerBootCompleteHandlerService does at the top of onHandleIntent.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
