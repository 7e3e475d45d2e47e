package com.amazon.alexa.datastore;

import android.app.Application;
import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's shadow of the Application, which also lets no test end while AsyncTasks queued on
 * the serial executor still run, such as the start's post-sync operations. Robolectric's reset after
 * a test drops the queued disk writes that a commit() in such a task waits for, and the executor,
 * which is static, would then stay blocked for every later test.
 */
@Implements(Application.class)
public class ShadowSettlingApplication extends ShadowApplication {

    /** Robolectric terminates the Application at the end of each test, before its reset. */
    @Implementation
    protected void onTerminate() throws Exception {
        final FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }
}
