/*
 * Sends the state report of the registered packages from an AsyncTask background thread through
 * DirectiveHandler.sendStateReportEvent. The context is held only weakly, so a queued task does
 * not keep it alive. The metrics manager is set at construction and initialised just before
 * sending.
 */
package com.amazon.alexa.datastore.packagemanager.directive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.packagemanager.directive.handler.DirectiveHandler;

import java.lang.ref.WeakReference;

/**
 * Asynchronous task to send the state report event of the registered Packages.
 */

public class StateReportEventJob extends AsyncTask<Void, Void, Void> {
    private static final String TAG = StateReportEventJob.class.getName();
    /**
     * If the context has been collected before doInBackground runs, the task logs an error and
     * sends nothing.
     */
    private final WeakReference<Context> contextReference;
    private final MetricsManager metricsManager;

    public StateReportEventJob(Context context) {
        this(context, new MetricsManager(context));
    }

    /**
     * Lets a caller supply its own MetricsManager, while the public constructor builds one from
     * the context.
     */
    protected StateReportEventJob(Context context, MetricsManager metricsManager) {
        this.contextReference = new WeakReference<>(context);
        this.metricsManager = metricsManager;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "StateEventJob started");
        Context context;
        if ((context = contextReference.get()) == null) {
            Log.e(TAG, "Cannot send state report event as context reference is null");
        } else {
            // Initialisation happens on the background thread and only when the context is still
            // available.
            metricsManager.init();
            sendEvent(context);
        }
        return null;
    }

    protected void sendEvent(Context context) {
        DirectiveHandler.sendStateReportEvent(context, metricsManager);
    }
}
