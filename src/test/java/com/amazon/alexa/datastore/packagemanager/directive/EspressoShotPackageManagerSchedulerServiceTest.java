/*
 * Checks that the scheduled boot job produces exactly one StateReport event listing the installed
 * package, whether the job starts before or after the user unlocks. The test installs a package
 * through a directive and starts the job while the user is locked. It expects no device context at
 * that point, then unlocks the user and waits for the report. It then clears the delivered events
 * and starts the job again while unlocked. startBootJob starts the job inside runStartedService,
 * so the boot handler service that the job starts has run before the call returns.
 */
package com.amazon.alexa.datastore.packagemanager.directive;

import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL_URI;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.deviceContext;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.json;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.event.EventClient;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.UserManager;

import com.amazon.alexa.datastore.packagemanager.PackageManagerRun;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EspressoShotPackageManagerSchedulerServiceTest {

    @Test
    public void bootJobSendsTheStateReportOnceTheUserIsUnlocked() throws Exception {
        PackageManagerRun run = new PackageManagerRun();
        run.directive("InstallPackage", APL);
        // The device context expected after the install above: a single entry with the package's
        // client id, URI and version.
        String report = json("{'installedPackages':[{'clientId':'SPEECHLET_todolist','uri':'" + APL_URI
                + "','version':'1.0.2'}]}");
        UserManager users = run.app.getSystemService(UserManager.class);

        // Started before the user unlocks: the report waits for the unlock.
        shadowOf(users).setUserUnlocked(false);
        // The user is locked here, so the job must not report yet.
        startBootJob(run);
        // A null device context proves that nothing was reported while the user was locked.
        assertNull(deviceContext());
        shadowOf(users).setUserUnlocked(true);
        // The test sets both the shadow's unlocked flag and the ACTION_USER_UNLOCKED broadcast, so
        // the code sees the unlock whether it asks UserManager or listens for the broadcast.
        run.app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // The report comes some time after the broadcast, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> deviceContext() != null);
        // Compared as JSON trees, so key order and spacing do not matter.
        assertEquals(new ObjectMapper().readTree(report), new ObjectMapper().readTree(deviceContext()));
        // Exactly one event, so the unlock led to a single StateReport.
        assertEquals(Collections.singletonList("StateReport"), run.eventNames());

        // Started when the user is unlocked: the report is sent at once.
        EventClient.DELIVERED.clear();
        startBootJob(run);
        // No wait is needed here: with the user already unlocked, the report is delivered by the
        // time startBootJob returns.
        assertEquals(Collections.singletonList("StateReport"), run.eventNames());
    }

    /** The platform starts the job; the job starts the boot handler service, which runs to its end. */
    private static void startBootJob(PackageManagerRun run) {
        // The lambda creates and starts the job; runStartedService then runs the boot handler
        // service that the job started.
        run.runStartedService(PackageManagerBootCompleteHandlerService.class, () -> {
            EspressoShotPackageManagerSchedulerService job =
                    Robolectric.setupService(EspressoShotPackageManagerSchedulerService.class);
            // onStartJob must return true, which says the job's work goes on after the call
            // returns.
            assertTrue(job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0,
                    false, false, false, null, null, null)));
            // The shadow records whether the job called jobFinished, so this proves the job ended
            // itself.
            assertTrue(shadowOf(job).getIsJobFinished());
        });
    }
}
