/*
 * Runs scheduled event jobs by rebuilding event metadata and payload from each job's extras and
 * sending them through an EventClientWrapper on a background AsyncTask. Each running task is kept
 * in mTasks under the event key (namespace + name + id), so onStopJob can find and cancel it. The
 * task itself is the send callback: onResult drops the task from the map and finishes the job
 * without rescheduling. If the event service is down when the task runs, the job is finished with
 * a reschedule request instead.
 */
package com.amazon.alexa.datastore.event.client.utils;

import amazon.speech.simclient.event.EventMetadata;
import amazon.speech.simclient.event.EventResult;
import amazon.speech.simclient.event.EventStatusCallback;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a {@link JobService} to send events from DataStore to the Alexa cloud.
 */
public class EventJobService extends JobService {

    private static final String TAG = EventJobService.class.getName();
    /**
     * Set in onCreate, so it exists before any onStartJob call.
     */
    private EventClientWrapper mEventClientWrapper;

    static final private String EVENT_METADATA_NOT_AVAILABLE = "Event Metadata instance is not available.";

    /**
     * Maps each event key from EventUtils.getKey to its running send task.
     */
    private Map<String, AsyncTask> mTasks = new HashMap<>();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mEventClientWrapper = createClient();
    }

    /**
     * Subclasses can override this to supply a different wrapper.
     */
    public EventClientWrapper createClient() {
        return new EventClientWrapper(getApplicationContext());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int jobId = params.getJobId();
        Log.i(TAG, String.format("%d - onStartJob called", jobId));
        // Built before the metadata check, but it is only executed once that check passes.
        SendEventTask sendEventTask = new SendEventTask(params);
        EventMetadata eventMetadata = EventUtils.buildEventMetadata(params.getExtras());
        if (eventMetadata == null) {
            Log.e(TAG, EVENT_METADATA_NOT_AVAILABLE);
            // Returning false tells JobScheduler there is no work in progress for this job.
            return false;
        }
        // A job with the same key replaces the earlier map entry. For example, namespace "A", name
        // "B" and id "c" give the key "ABc", and a null id gives "ABnull".
        mTasks.put(EventUtils.getKey(eventMetadata), sendEventTask);
        // The thread pool lets separate jobs send in parallel instead of queueing on AsyncTask's
        // default serial executor.
        sendEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Returning true keeps the job active until jobFinished is called from the task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        int jobId = params.getJobId();
        Log.i(TAG, String.format("%d - onStopJob called", jobId));
        EventMetadata eventMetadata = EventUtils.buildEventMetadata(params.getExtras());
        if (eventMetadata == null) {
            Log.e(TAG, EVENT_METADATA_NOT_AVAILABLE);
            return false;
        }
        // The key is rebuilt from the same extras, so it matches the one stored in onStartJob.
        AsyncTask task = mTasks.get(EventUtils.getKey(eventMetadata));
        if (task != null) {
            task.cancel(true);
        }
        Log.i(TAG, String.format("%d - onStopJob: AsyncTask already exited.", jobId));
        // The job is not rescheduled
        return false;
    }

    /**
     * Send the event to Alexa Cloud and listen to the callback result
     */
    class SendEventTask extends AsyncTask<Void, Void, Void> implements EventStatusCallback {
        private final JobParameters mJobParameters;
        private final EventMetadata mEventMetadata;
        private final String mPayload;

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        /**
         * Constructor
         *
         * @param params the {@link JobParameters}
         */
        public SendEventTask(JobParameters params) {
            mJobParameters = params;
            PersistableBundle bundle = mJobParameters.getExtras();
            mEventMetadata = EventUtils.buildEventMetadata(bundle);
            mPayload = bundle.getString(EventConstants.PAYLOAD);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground");
            if (!mEventClientWrapper.isEventServiceAvailable()) {
                Log.e(TAG, "Event service is not available.");
                // The job is rescheduled, so the event is sent once the service is back.
                EventJobService.this.jobFinished(mJobParameters, true);
                return null;
            }
            // Passing this task as the callback routes the send result to onResult.
            mEventClientWrapper.sendEvent(mEventMetadata, mPayload, this);
            return null;
        }

        @Override
        public void onResult(EventResult eventResult) {
            Log.d(TAG, "onResult called for sending event");
            if (EventResult.SUCCESS.equals(eventResult)) {
                Log.i(TAG, "Successfully sent an event to DataStore Cloud Service.");
            } else {
                Log.e(TAG, String.format("Failure when sending event to cloud: %s.", eventResult.toString()));
            }
            mTasks.remove(EventUtils.getKey(mEventMetadata));
            // The job is finished without rescheduling on both success and failure results.
            EventJobService.this.jobFinished(mJobParameters, false);
        }
    }
}
