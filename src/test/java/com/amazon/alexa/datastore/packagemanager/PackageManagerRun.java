package com.amazon.alexa.datastore.packagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.context.ContextClient;
import amazon.speech.simclient.directive.DirectiveIntent;
import amazon.speech.simclient.event.EventMetadata;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.amazon.alexa.datastore.AsAndroid;
import com.amazon.alexa.datastore.event.client.utils.EventJobService;
import com.amazon.alexa.datastore.packagemanager.directive.DirectiveReceiver;
import com.amazon.alexa.datastore.packagemanager.directive.PackageManagerSyncService;
import com.amazon.alexa.datastore.packagemanager.directive.handler.InstallDirectiveHandler;
import com.amazon.alexa.datastore.service.DataStoreService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays Android and the speech platform for the package manager, whose workers block until the
 * main looper delivers their data store connection: so the main looper runs while they work
 * (AsAndroid.idle would wait for their loopers while they wait for it).
 */
public final class PackageManagerRun {
    public static final String NAMESPACE = "Alexa.DataStore.PackageManager";
    /**
     * Payloads give these uris with a trailing "/"; broadcasts, reports and error events are
     * compared against them without it.
     */
    public static final String APL_URI = "package://todolist/todolist-package";
    public static final String WIDGET_URI = "package://amzn1.ask.skill.w1/weather";
    /**
     * Its presentation refers to the other two resources by path; the install is expected to
     * inline them.
     */
    public static final String APL = json("{'clientId':'SPEECHLET_todolist','uri':'" + APL_URI + "/',"
            + "'manifest':{'type':'APL_PACKAGE','version':'1.0.2','extensions':{'granted':[{'uri':'alexaext:ds:10'}]},"
            + "'presentationDefinitions':[{'widgetId':'todolist-package','url':'presentations/main.json'}]},"
            + "'resources':[{'path':'presentations/main.json','content':{'documentUrl':'documents/main.json',"
            + "'datasourceUrl':'data/main.json'}},{'path':'documents/main.json','content':{'type':'APL'}},"
            + "{'path':'data/main.json','content':{'title':'Buy milk'}}]}");
    public static final String WIDGET = json("{'clientId':'SKILL_amzn1.ask.skill.w1','uri':'" + WIDGET_URI + "/',"
            + "'manifest':{'type':'WIDGET','version':'2.1'},'resources':[{'path':'content','content':{'city':'Seattle'}},"
            + "{'path':'credentials','content':{'clientId':'SKILL_amzn1.ask.skill.w1','packageId':'weather'}},"
            + "{'path':'assets/strings.json','content':{'title':'Weather'}}]}");

    public final Application app = AsAndroid.app();

    /**
     * A new process: also clears the device contexts that the context client stand-in keeps and
     * the install handler's pending-report flag (the report it posted went with the last looper).
     * The app's data store clients bind the DataStoreService that their intent resolves to.
     */
    public PackageManagerRun() throws Exception {
        AsAndroid.newProcess();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ContextClient.class, "sDeviceContexts")).clear();
        ((AtomicBoolean) ReflectionHelpers.getStaticField(InstallDirectiveHandler.class,
                "isStateReportEventScheduled")).set(false);
        // As on Android, unbinding does not call the client's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        AsAndroid.provide(new Intent("com.amazon.alexa.datastore.datastoreservice.bind").setPackage(app.getPackageName()),
                DataStoreService.class);
    }

    /**
     * Every single quote becomes a double quote, so no value written this way can hold an
     * apostrophe.
     */
    public static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** The folder of a package, under the app's data folder. */
    public File packageDir(String authority, String packageId) {
        return new File(app.getApplicationInfo().dataDir, "filestore/packages/" + authority + "/" + packageId);
    }

    /** Broadcasts a directive to DirectiveReceiver as the platform does, and runs the service it starts. */
    public void directive(String name, String payload) {
        runStartedService(PackageManagerSyncService.class, () -> app.sendBroadcast(new Intent()
                .setComponent(new ComponentName(app, DirectiveReceiver.class))
                .putExtra(DirectiveIntent.EXTRA_NAMESPACE, NAMESPACE)
                .putExtra(DirectiveIntent.EXTRA_NAME, name)
                .putExtra(DirectiveIntent.EXTRA_PAYLOAD, payload)));
    }

    /**
     * Starts the service that the trigger starts as Android does (onCreate, onStartCommand; an
     * IntentService handles the intent on its own thread and stops itself) and waits for its end.
     * Not IntentServiceController, which would run onHandleIntent on the main thread.
     */
    public <T extends IntentService> void runStartedService(Class<T> type, Runnable trigger) {
        // Cleared so that the next started service is the one this trigger started, not a
        // leftover.
        shadowOf(app).clearStartedServices();
        trigger.run();
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the trigger started nothing, and then the next line throws.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // startId 1 is the id the IntentService stops itself with after handling its single
        // intent.
        final T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The intent is handled on the service's own thread, so the main looper keeps running
        // until the service stops.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Waits for the app to schedule an event, then runs the event jobs; returns what was delivered. */
    public List<Pair<EventMetadata, String>> runEventJobs() {
        // Events are scheduled from worker threads; if none is ever scheduled, this times out.
        waitFor(() -> !AsAndroid.pendingJobs(EventJobService.class).isEmpty());
        final List<Pair<EventMetadata, String>> delivered = AsAndroid.runEventJobs();
        // AsAndroid runs AsyncTasks inline; the install's report task must not run on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        return delivered;
    }

    /** Names of the delivered events of the package manager namespace. */
    public List<String> eventNames() {
        return runEventJobs().stream().filter(event -> NAMESPACE.equals(event.first.mNamespace))
                .map(event -> event.first.mName).collect(Collectors.toList());
    }

    /** The device context that the last state report added. */
    public static String deviceContext() {
        return ContextClient.getDeviceContext(NAMESPACE, "PackageManagerState");
    }

    /** Runs work on a worker thread, as a binder or app thread would, while the main looper runs. */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        // FutureTask keeps whatever the work throws, and get rethrows it wrapped in an
        // ExecutionException.
        final FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /**
     * Runs the main looper (without moving its clock) until the condition holds, for about 20 s at
     * most (System.currentTimeMillis is Robolectric's clock here, so the sleeps are counted).
     */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so one that already holds returns at once.
        // 4000 rounds of a 5 ms sleep make the 20 s limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 4000);
            // Runs only what is due now; delayed tasks such as the five-minute state report wait
            // until a test advances the clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
