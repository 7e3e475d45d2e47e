package com.amazon.alexa.datastore;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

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
    protected void onTerminate() throws InterruptedException {
        // Blocks until every AsyncTask queued on the serial executor has run, or fails after 10
        // seconds.
        AsAndroid.settle();
    }
}
