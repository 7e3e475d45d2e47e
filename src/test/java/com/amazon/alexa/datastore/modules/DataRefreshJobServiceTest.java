/*
 * Tests the data refresh job in a simulated Android process. Before each test a namespace is
 * created through an ExecuteCommands directive, and a refresh policy for it is stored through a
 * module command, which leaves a refresh job pending. Each test then runs that job through
 * DataRefreshJobService. It checks what the run leaves behind: the events queued for
 * EventJobService, the stored policies, the pending job, the preferences and the recorded metrics.
 */
package com.amazon.alexa.datastore.modules;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.jobScheduler;
import static com.amazon.alexa.datastore.AsAndroid.newProcess;
import static com.amazon.alexa.datastore.AsAndroid.pendingJobs;
import static com.amazon.alexa.datastore.AsAndroid.runEventJobs;
import static com.amazon.alexa.datastore.AsAndroid.runJob;
import static com.amazon.alexa.datastore.AsAndroid.sendDirective;
import static com.amazon.alexa.datastore.modules.DataRefreshBroadcastServiceTest.POLICY_CONTENT;
import static com.amazon.alexa.datastore.modules.DataRefreshBroadcastServiceTest.modulePayload;
import static com.amazon.alexa.datastore.modules.DataRefreshBroadcastServiceTest.putPolicy;
import static com.amazon.alexa.datastore.modules.DataRefreshBroadcastServiceTest.sendModuleCommand;
import static com.amazon.alexa.datastore.modules.DataRefreshBroadcastServiceTest.storedPolicies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.speech.simclient.event.EventClient;
import amazon.speech.simclient.event.EventMetadata;

import android.app.job.JobInfo;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.amazon.alexa.datastore.event.client.utils.EventJobService;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshJobServiceTest {
    /**
     * Payload template whose %s takes the command type, so the same namespace ns of region r1 and
     * client c1 can be put here and removed later.
     */
    private static final String NS = "{\"region\":\"r1\",\"clientId\":\"c1\",\"commands\":[{\"type\":\"%s\",\"namespace\":\"ns\"}]}";

    @Before
    public void storePolicyOfNamespace() throws Exception {
        // Starts from a new simulated process, so jobs, preferences and policies from an earlier
        // test do not carry over.
        newProcess();
        // The namespace has to exist for its policy to be refreshed; the first test shows that the
        // policy is dropped once the namespace is removed.
        sendDirective("ExecuteCommands", String.format(NS, "PutNamespace"));
        sendModuleCommand(modulePayload("datastore://datarefresh", putPolicy(POLICY_CONTENT)));
        // One stored policy is the baseline that both tests compare against.
        assertEquals(1, storedPolicies().size());
    }

    /**
     * Returns null once the scheduler has cancelled the job, which the first test relies on.
     */
    private static JobInfo refreshJob() {
        return jobScheduler().getPendingJob(DataRefreshJobScheduler.JOB_ID);
    }

    @Test
    public void refreshRunSendsModuleEventAndWithNoPolicyLeftDisablesScheduler() throws Exception {
        // First run, while the policy's namespace still exists.
        runJob(DataRefreshJobService.class, refreshJob());

        final List<Pair<EventMetadata, String>> delivered = runEventJobs();
        assertEquals(1, delivered.size());
        assertEquals("Alexa.DataStore", delivered.get(0).first.mNamespace);
        assertEquals("ModuleEvent", delivered.get(0).first.mName);
        // The event body is the stored policy itself, kept under the key region/namespace, here
        // "r1/ns".
        assertEquals(storedPolicies().get("r1/ns"), delivered.get(0).second);

        // With its namespace gone the policy is dropped, and nothing is left to refresh.
        sendDirective("ExecuteCommands", String.format(NS, "RemoveNamespace"));
        // Clears what the first run delivered, so the emptiness check below sees only the second
        // run.
        EventClient.DELIVERED.clear();
        runJob(DataRefreshJobService.class, refreshJob());

        assertTrue(runEventJobs().isEmpty());
        assertTrue(storedPolicies().isEmpty());
        assertNull(refreshJob());
        // The default of true means this passes only if the run wrote the flag as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("refresh_scheduler_enabled", true));
    }

    @Test
    public void refreshRunDisabledFromCloudOnlyRecordsItsMetric() throws Exception {
        // commit writes the flag synchronously, before the job reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("data_refresh_module_enabled", false).commit();
        // Clears earlier metrics so that exactly one recorded entry can be attributed to this run.
        MinervaServiceAndroidAdapter.RECORDED.clear();

        runJob(DataRefreshJobService.class, refreshJob());

        assertTrue(pendingJobs(EventJobService.class).isEmpty());
        // The disabled run leaves the stored policy in place.
        assertEquals(1, storedPolicies().size());
        assertEquals(1, MinervaServiceAndroidAdapter.RECORDED.size());
        final String metric = MinervaServiceAndroidAdapter.RECORDED.get(0).toString();
        // The metric text is the assertion message, so a failure shows what was recorded.
        assertTrue(metric, metric.contains("DS_Ingress=RefreshModule") && metric.contains("DSM_Refresh_Query_Success=0"));
    }
}
