/*
 * Runs the Arcus sync job against a configuration file served through RemoteConfigurationManager,
 * and checks what the job does with it. The job stores the sync interval and the refresh flag in
 * default shared preferences, hands the JSON to the native client, reschedules itself and cancels
 * the data refresh job. It also removes stale package temp folders on a thread of its own.
 */
package com.amazon.alexa.datastore.configuration;

import static com.amazon.alexa.datastore.AsAndroid.app;
import static com.amazon.alexa.datastore.AsAndroid.jobScheduler;
import static com.amazon.alexa.datastore.AsAndroid.runJob;
import static com.amazon.alexa.datastore.AsAndroid.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.alexa.datastore.modules.DataRefreshJobScheduler;
import com.amazon.alexa.datastore.stubs.ShadowArcusDataStoreNativeClient;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArcusSyncJobServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The app's start schedules the sync job, whose initial 1440-minute interval the test
        // reads before running it.
        app = app();
        // The start's own sync runs its post operations in the background, with the default
        // configuration: wait until the AsyncTasks queued so far have run.
        settle();
        // Cleared after the startup sync, so the value read later comes from this test's job only.
        ShadowArcusDataStoreNativeClient.sConfig = null;
    }

    @After
    public void tearDown() {
        // The system property would otherwise point later tests at this test's file.
        System.clearProperty(RemoteConfigurationManager.CONFIGURATION_FILE_PROPERTY);
    }

    @Test
    public void syncJobStoresTheServedConfigurationAndReschedules() throws Exception {
        final File served = new File(app.getCacheDir(), "config.json");
        Files.write(served.toPath(), "{\"sync_interval_mins\": 60, \"data_refresh_module_enabled\": false}"
                .getBytes(StandardCharsets.UTF_8));
        // RemoteConfigurationManager reads the configuration from the file this property names.
        System.setProperty(RemoteConfigurationManager.CONFIGURATION_FILE_PROPERTY, served.getPath());
        // The device's clock shows today (Robolectric's clock starts in 1970), and the package store
        // has an old and a new temp folder.
        assertTrue(SystemClock.setCurrentTimeMillis(System.currentTimeMillis()));
        // Both temp folders sit under the package store in the app's data directory.
        final File packages = new File(app.getApplicationInfo().dataDir, "filestore/packages/weather");
        final File oldTemp = new File(packages, "icons_TEMP_1");
        final File newTemp = new File(packages, "icons_TEMP_2");
        assertTrue(oldTemp.mkdirs() && newTemp.mkdirs());
        // Three days and one minute old, past the two-day limit; the new folder keeps the current
        // time and must survive.
        assertTrue(oldTemp.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 60_000));
        final JobScheduler scheduler = jobScheduler();
        final JobInfo job = scheduler.getPendingJob(ArcusSyncJobScheduler.JOB_ID);
        // The default is 1440 minutes, that is 1440 × 60,000 = 86,400,000 ms.
        assertEquals(1440 * 60_000L, job.getIntervalMillis());

        // Runs the scheduled sync job once.
        runJob(ArcusSyncJobService.class, job);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(60, prefs.getInt(ArcusConfigurationConstants.ARCUS_SYNC_INTERVAL, 0));
        assertFalse(prefs.getBoolean(ArcusConfigurationConstants.DATA_REFRESH_ENABLED, true));
        // Rescheduled at the served 60 minutes: 60 × 60,000 = 3,600,000 ms.
        assertEquals(60 * 60_000L, scheduler.getPendingJob(ArcusSyncJobScheduler.JOB_ID).getIntervalMillis());
        // With the module disabled by the cloud, the data refresh job is cancelled.
        assertNull(scheduler.getPendingJob(DataRefreshJobScheduler.JOB_ID));
        // The shadow native client has kept the configuration JSON it was given.
        final JSONObject cached = new JSONObject(ShadowArcusDataStoreNativeClient.sConfig);
        assertEquals(60, cached.getInt("sync_interval_mins"));
        assertFalse(cached.getBoolean("data_refresh_module_enabled"));
        // Temp folders older than two days are removed, by a thread of their own.
        for (long end = System.currentTimeMillis() + 5000; oldTemp.exists() && System.currentTimeMillis() < end; ) {
            // Polls every 10 ms for up to 5 seconds, because the removal runs on another thread.
            Thread.sleep(10);
        }
        assertFalse(oldTemp.exists());
        assertTrue(newTemp.exists());
    }
}
