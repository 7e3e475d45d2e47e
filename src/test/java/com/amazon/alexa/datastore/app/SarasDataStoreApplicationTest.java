/*
 * Checks the application start and a failing initializer through two outputs: the metric events
 * that MinervaServiceAndroidAdapter records and the jobs left pending in JobScheduler. lastEvent
 * turns each recorded event into a map from data point name to value and keeps the last one whose
 * DS_Ingress matches, so an earlier start's events cannot satisfy the assertions.
 */
package com.amazon.alexa.datastore.app;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.jobScheduler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.configuration.ArcusSyncJobScheduler;
import com.amazon.alexa.datastore.configuration.ArcusSyncJobService;
import com.amazon.alexa.datastore.modules.DataRefreshJobScheduler;
import com.amazon.alexa.datastore.modules.DataRefreshJobService;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.metric.DataPointEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SarasDataStoreApplicationTest {

    /** The data points of the last recorded event of an ingress, by name. */
    static Map<String, String> lastEvent(String ingress) {
        // Stays null when no event matches, and assertNotNull then fails with the ingress named.
        Map<String, String> last = null;
        for (List<DataPointEnvelope> event : MinervaServiceAndroidAdapter.RECORDED) {
            final Map<String, String> points = new HashMap<>();
            for (DataPointEnvelope point : event) {
                points.put(point.mName, point.mValue);
            }
            // Later matches overwrite earlier ones, so the most recent event wins.
            if (ingress.equals(points.get("DS_Ingress"))) {
                last = points;
            }
        }
        assertNotNull("no " + ingress + " event recorded", last);
        return last;
    }

    @Test
    public void startInitializesTheStoreAndSchedulesTheJobs() {
        // Robolectric created the Application from the manifest and ran onCreate to its end.
        final Application app = app();
        assertTrue(app instanceof SarasDataStoreApplication);
        // The last init event is the one of this start: the native init called back onSuccess.
        assertEquals("1", lastEvent("DSApplication").get("DS_InitAPI_Success"));
        assertEquals("1.0", lastEvent("DSApplication").get("DS_App_Version"));

        // Jobs are keyed by id so each scheduler's job is found by its JOB_ID constant.
        final Map<Integer, JobInfo> jobs = new HashMap<>();
        for (JobInfo job : jobScheduler().getAllPendingJobs()) {
            jobs.put(job.getId(), job);
        }
        final JobInfo arcus = jobs.get(ArcusSyncJobScheduler.JOB_ID);
        final JobInfo refresh = jobs.get(DataRefreshJobScheduler.JOB_ID);
        assertEquals(ArcusSyncJobService.class.getName(), arcus.getService().getClassName());
        // The period is the sync_interval_mins of the default configuration, 1440.
        assertEquals(1440 * 60_000L, arcus.getIntervalMillis());
        assertEquals(DataRefreshJobService.class.getName(), refresh.getService().getClassName());
        assertEquals(app.getPackageName(), refresh.getService().getPackageName());
    }

    @Test
    public void initInADataFolderThatCannotBeUsedFails() throws Exception {
        final Application app = app();
        // A regular file is placed where the data folder is expected, so nothing can be created
        // inside it.
        final File notAFolder = new File(app.getCacheDir(), "file");
        assertTrue(notAFolder.createNewFile());
        // Must be set before the initializer runs, which reads the app's data folder.
        app.getApplicationInfo().dataDir = notAFolder.getPath();

        final MetricsManager metrics = new MetricsManager(app);
        metrics.init();
        // Counting before init lets the test check that exactly one new event follows.
        final int recorded = MinervaServiceAndroidAdapter.RECORDED.size();

        // The assertions follow with no waiting, so the failure is recorded before init returns.
        new SarasDataStoreInitializer(app, metrics).init();

        // onFailure: the failure is recorded, and no configuration sync follows.
        assertEquals("0", lastEvent("DSApplication").get("DS_InitAPI_Success"));
        assertEquals(recorded + 1, MinervaServiceAndroidAdapter.RECORDED.size());
    }
}
