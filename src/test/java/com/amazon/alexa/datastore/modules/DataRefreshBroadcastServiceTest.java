/*
 * Sends ExecuteModuleCommands directives for the data refresh module and follows them through the
 * module broadcast into DataRefreshBroadcastService. A valid PutPolicyObject command is stored
 * under "region/namespace", turns the refresh scheduler flag on and schedules a periodic,
 * persisted refresh job. A payload with any invalid policy stores nothing, leaves the flag unset,
 * sends one Alexa.DataStore ExecutionError event and records a metric.
 */
package com.amazon.alexa.datastore.modules;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.jobScheduler;
import static com.amazon.alexa.datastore.AsAndroid.newProcess;
import static com.amazon.alexa.datastore.AsAndroid.runEnqueuedWork;
import static com.amazon.alexa.datastore.AsAndroid.runEventJobs;
import static com.amazon.alexa.datastore.AsAndroid.sendDirective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.event.EventMetadata;

import android.app.job.JobInfo;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.amazon.alexa.datastore.app.ModuleBroadcastReciever;
import com.amazon.alexa.datastore.stubs.InMemoryStore;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshBroadcastServiceTest {
    /**
     * One policy binding namespace "ns" to key "k1"; with region r1 it is stored under "r1/ns".
     */
    static final String POLICY_CONTENT = "{\"policyBindings\":{\"namespace\":\"ns\",\"keys\":[\"k1\"]}}";

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh app process.
        newProcess();
    }

    /**
     * Builds the directive payload for region r1 and client c1, leaving out "module" or "commands"
     * when null; for example, modulePayload("m", null) gives
     * {"region":"r1","clientId":"c1","module":"m"}.
     */
    static String modulePayload(String module, String commands) {
        return "{\"region\":\"r1\",\"clientId\":\"c1\"" + (module == null ? "" : ",\"module\":\"" + module + "\"")
                + (commands == null ? "" : ",\"commands\":" + commands) + "}";
    }

    /**
     * Wraps the given content in a one-element command array of type PutPolicyObject.
     */
    static String putPolicy(String content) {
        return "[{\"type\":\"PutPolicyObject\",\"content\":" + content + "}]";
    }

    /**
     * Sends an ExecuteModuleCommands directive and runs the data refresh work that the module
     * broadcast enqueued; returns that broadcast, or null when none was sent.
     */
    static Intent sendModuleCommand(String payload) throws Exception {
        // Clearing first ensures that only broadcasts caused by this directive are searched.
        shadowOf(app()).clearBroadcastIntents();
        sendDirective("ExecuteModuleCommands", payload);
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.amazon.alexa.datastore.datarefresh".equals(intent.getAction())) {
                // Only the first data refresh broadcast is run, synchronously, before it is
                // returned.
                runEnqueuedWork(DataRefreshBroadcastService.class, intent);
                return intent;
            }
        }
        return null;
    }

    static Map<String, String> storedPolicies() throws Exception {
        // Reads the stored policies from the store in the app's data directory, keyed by
        // "region/namespace".
        return InMemoryStore.open(app().getApplicationInfo().dataDir, null).refreshPolicies;
    }

    @Test
    public void moduleCommandStoresPolicyAndSchedulesRefreshJob() throws Exception {
        // The scheduler is off, as a refresh run leaves it when no policy is left.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("refresh_scheduler_enabled", false).commit();
        // Cancelling the job as well ensures that the job found later was scheduled by this
        // command.
        jobScheduler().cancel(DataRefreshJobScheduler.JOB_ID);

        final Intent broadcast = sendModuleCommand(modulePayload("datastore://datarefresh", putPolicy(POLICY_CONTENT)));

        // The broadcast is addressed explicitly to ModuleBroadcastReciever.
        assertEquals(ModuleBroadcastReciever.class.getName(), broadcast.getComponent().getClassName());
        // The stored value keeps the payload's region, clientId and module, and carries the policy
        // under "content" instead of "commands".
        assertEquals("{\"region\":\"r1\",\"clientId\":\"c1\",\"module\":\"datastore://datarefresh\",\"content\":"
                + POLICY_CONTENT + "}", storedPolicies().get("r1/ns"));
        final JobInfo refresh = jobScheduler().getPendingJob(DataRefreshJobScheduler.JOB_ID);
        // The refresh job is periodic and survives a reboot.
        assertTrue(refresh.isPeriodic() && refresh.isPersisted());
        assertEquals(DataRefreshJobService.class.getName(), refresh.getService().getClassName());
        // Storing the policy turns the scheduler flag back on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("refresh_scheduler_enabled", false));
        // A valid command sends no events.
        assertTrue(runEventJobs().isEmpty());
    }

    @Test
    public void invalidPolicySendsExecutionErrorAndStoresNothing() throws Exception {
        // Every policy is checked, not only the first.
        sendModuleCommand(modulePayload("datastore://datarefresh", "[{\"type\":\"PutPolicyObject\",\"content\":"
                + POLICY_CONTENT + "},{\"type\":\"PutPolicyObject\",\"content\":"
                + "{\"policyBindings\":{\"namespace\":\"sqlite_master\"}}}]"));

        // Runs the pending event jobs and returns each event's metadata and payload.
        final List<Pair<EventMetadata, String>> delivered = runEventJobs();
        assertEquals(1, delivered.size());
        assertEquals("Alexa.DataStore", delivered.get(0).first.mNamespace);
        assertEquals("ExecutionError", delivered.get(0).first.mName);
        // The error names the second policy's problem, the namespace "sqlite_master", even though
        // the first policy is valid.
        assertEquals("{\"region\":\"r1\",\"clientId\":\"c1\",\"type\":\"VALIDATION_ERROR\","
                + "\"message\":\"Invalid namespace in the directive payload\"}", delivered.get(0).second);
        // The valid first policy is not stored either: one invalid policy rejects the whole
        // command.
        assertTrue(storedPolicies().isEmpty());
        // The flag was never written, not even as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("refresh_scheduler_enabled"));
        // The recorded metrics count exactly one refresh execution error.
        assertTrue(MinervaServiceAndroidAdapter.RECORDED.toString().contains("DSM_Refresh_ExecutionError_Count=1"));
    }
}
