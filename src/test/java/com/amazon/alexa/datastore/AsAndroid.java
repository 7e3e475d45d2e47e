package com.amazon.alexa.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.directive.DirectiveIntent;
import amazon.speech.simclient.event.EventClient;
import amazon.speech.simclient.event.EventMetadata;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.amazon.alexa.datastore.event.client.utils.EventJobService;
import com.amazon.alexa.datastore.syncagent.DataStoreSyncReceiver;
import com.amazon.alexa.datastore.syncagent.DataStoreSyncService;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the platform's and Android's part for the tests: broadcasts the platform's directive
 * intents, starts the services that they start, and runs scheduled jobs as JobScheduler would.
 */
public final class AsAndroid {
    private AsAndroid() {}

    /**
     * Each test is a new process, but Robolectric keeps the static state of non-Android classes:
     * clears the stand-ins' records and androidx JobIntentService's enqueuers, which hold the
     * JobScheduler of the first Application that used them.
     */
    public static void newProcess() throws Exception {
        EventClient.DELIVERED.clear();
        MinervaServiceAndroidAdapter.RECORDED.clear();
        // This reads a private static field of androidx by name and assumes it is a Map; if the
        // field is renamed, getDeclaredField throws and every test that calls newProcess fails.
        final Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static JobScheduler jobScheduler() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** A binder as another process holds it: each call is a transaction through parcels. */
    public static IBinder acrossProcesses(IBinder local) {
        // This Binder has no attached interface, so asInterface cannot find a local object and
        // returns a Proxy; every call is marshalled through parcels, as between processes.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Creates the service as Android does and binds the intent to it; returns its binder as the
     * other process that binds it holds it.
     */
    public static IBinder provide(Intent intent, Class<? extends Service> service) {
        // Every app on a device is signed; the DataStore app's clients share its certificate.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("d5")};
        // setupService creates the service and runs onCreate before onBind gets the intent.
        final IBinder binder = acrossProcesses(Robolectric.setupService(service).onBind(intent));
        // From here on, bindService with this intent connects to the wrapped binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), service),
                binder);
        return binder;
    }

    /** Runs what is queued on every live looper, the main one last. */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers whose thread is still alive are idled; the main looper goes last, so
            // messages posted to it by the others run in this same call.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the AsyncTasks queued so far on the platform's serial executor are done. */
    public static void settle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so the countdown runs only after every task
        // queued before it; the 10-second bound makes a blocked executor fail the test instead of
        // hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Broadcasts a directive of the Alexa.DataStore namespace to DataStoreSyncReceiver as the
     * platform does, then starts the service that the receiver asked for, and returns it.
     */
    public static DataStoreSyncService sendDirective(String name, String payload) {
        final Application app = app();
        // Clearing first makes getNextStartedService return the service this broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, DataStoreSyncReceiver.class))
                .putExtra(DirectiveIntent.EXTRA_NAMESPACE, "Alexa.DataStore")
                .putExtra(DirectiveIntent.EXTRA_NAME, name)
                .putExtra(DirectiveIntent.EXTRA_PAYLOAD, payload));
        idle();
        final Intent started = shadowOf(app).getNextStartedService();
        // The receiver must have asked for DataStoreSyncService and nothing else first.
        assertEquals(DataStoreSyncService.class.getName(), started.getComponent().getClassName());
        final DataStoreSyncService service =
                Robolectric.buildService(DataStoreSyncService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    public static List<JobInfo> pendingJobs(Class<?> service) {
        final List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo job : jobScheduler().getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    private static JobParameters parameters(JobInfo job, IJobCallback callback) {
        // With a null callback the parameters carry no callback binder; runJob reads the finish
        // state from the shadow instead.
        return new JobParameters(callback == null ? null : callback.asBinder(), null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null);
    }

    /**
     * Starts a scheduled job: creates its service and calls onStartJob; a one-shot job that has
     * finished without asking to be rescheduled is dropped, as JobScheduler does.
     */
    public static <T extends JobService> T runJob(Class<T> type, JobInfo job) {
        // AsyncTasks run on the calling thread, so the job's work is done before the finish check
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final T service = Robolectric.buildService(type).create().get();
        service.onStartJob(parameters(job, null));
        idle();
        // Periodic jobs and jobs that asked to be rescheduled stay pending.
        if (!job.isPeriodic() && shadowOf(service).getIsJobFinished() && !shadowOf(service).getIsRescheduleNeeded()) {
            jobScheduler().cancel(job.getId());
        }
        return service;
    }

    /** Runs every pending event job and returns what the event client delivered. */
    public static List<Pair<EventMetadata, String>> runEventJobs() {
        for (JobInfo job : pendingJobs(EventJobService.class)) {
            runJob(EventJobService.class, job);
        }
        // A copy, so later deliveries do not change the returned list; DELIVERED is cleared only
        // by newProcess.
        return new ArrayList<>(EventClient.DELIVERED);
    }

    /**
     * Runs the pending job of a JobIntentService through its binder, as JobScheduler does, and
     * hands it the enqueued work (Robolectric's JobScheduler keeps the job but not the work item).
     */
    public static void runEnqueuedWork(Class<? extends JobIntentService> type, Intent work) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<JobInfo> jobs = pendingJobs(type);
        // Exactly one pending job of this type is expected.
        assertEquals(1, jobs.size());
        final Queue<JobWorkItem> queue = new ArrayDeque<>();
        queue.add(new JobWorkItem(work));
        final IJobCallback system = new IJobCallback.Stub() {
            // The single work item is handed out once; the null that follows tells the service
            // there is no more work.
            @Override public JobWorkItem dequeueWork(int jobId) { return queue.poll(); }
            @Override public boolean completeWork(int jobId, int workId) { return true; }
            // The finished job is dropped whatever the reschedule flag says.
            @Override public void jobFinished(int jobId, boolean reschedule) { jobScheduler().cancel(jobId); }
            @Override public void acknowledgeStartMessage(int jobId, boolean ongoing) {}
            @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) {}
            @Override public void acknowledgeGetTransferredDownloadBytesMessage(int j, int w, long b) {}
            @Override public void acknowledgeGetTransferredUploadBytesMessage(int j, int w, long b) {}
            @Override public void updateEstimatedNetworkBytes(int j, JobWorkItem w, long d, long u) {}
            @Override public void updateTransferredNetworkBytes(int j, JobWorkItem w, long d, long u) {}
            @Override public void setNotification(int j, int id, Notification n, int policy) {}
        };
        final JobIntentService service = Robolectric.buildService(type).create().get();
        // Going through onBind and IJobService runs the JobIntentService's own job handling, as a
        // scheduled start does.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(parameters(jobs.get(0), system));
        idle();
    }
}
