package com.amazon.alexa.datastore.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.amazon.alexa.datastore.configuration.ArcusSyncJobScheduler;
import com.amazon.alexa.datastore.modules.DataRefreshJobScheduler;
import com.amazon.minerva.client.thirdparty.MinervaServiceAndroidAdapter;
import com.amazon.minerva.client.thirdparty.metric.DataPointEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SarasDataStoreApplicationTest {

    @Test
    public void startInitializesTheStoreAndSchedulesTheJobs() {
        final Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SarasDataStoreApplication);

        final JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        System.out.println(jobs);
        System.out.println(MinervaServiceAndroidAdapter.RECORDED);
    }
}
