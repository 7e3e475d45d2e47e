/*
 * Processes one PackageManager directive per start on the IntentService worker thread.
 * DirectiveReceiver wraps the original broadcast in the EXTRA_INTENT extra. This service goes
 * foreground on Android O and later, unwraps that intent and turns it into a Directive with
 * DirectiveIntent.fromIntent. It drops the directive unless its namespace is
 * Alexa.DataStore.PackageManager. It then creates and initialises a fresh MetricsManager and hands
 * both to DirectiveManager.handleDirective. Object creation goes through package-private methods,
 * which a subclass in the same package can override.
 */
package com.amazon.alexa.datastore.packagemanager.directive;

import amazon.speech.simclient.directive.Directive;
import amazon.speech.simclient.directive.DirectiveIntent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.notification.ForegroundNotificationUtils;

/**
 * Service to start to process the directive and initiate sync function call.
 */
public class PackageManagerSyncService extends IntentService {
    private static final String TAG = PackageManagerSyncService.class.getName();
    private MetricsManager mMetricsManager;

    public PackageManagerSyncService() {
        super(PackageManagerSyncService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // start in foreground to run the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This comes before any early return, so the foreground call required after
            // startForegroundService is made even when the intent carries no usable directive.
            startForeground(ForegroundNotificationUtils.FG_NOTIFICATION_ID, getForegroundNotificationUtils(getApplicationContext()).buildForegroundNotification());
            Log.i(TAG, "starting in foreground");
        }

        Directive directive = null;
        if (intent.getExtras() != null) {
            // If the extra is absent this yields null, and parseDirective turns that into a null
            // directive instead of failing.
            Intent simIntent = intent.getExtras().getParcelable(DirectiveReceiver.EXTRA_INTENT);
            directive = parseDirective(simIntent);
        }
        else {
            Log.w(TAG, "Intent extras are missing");
            return;
        }

        // A null here covers both a missing wrapped intent and a directive rejected by
        // isDirectiveValid.
        if (directive == null) {
            Log.w(TAG, "No directive, ignore");
            return;
        }
        // handle the package manager directive
        handlePackageManagerDirective(directive, getApplicationContext());
    }

    ForegroundNotificationUtils getForegroundNotificationUtils(Context context) {
        return new ForegroundNotificationUtils(context);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Parse SIM intent into SIM SDK directive
     * @param simIntent SIM intent identifying directive to parse
     * @return Directive object which is a definition of SIM directive, or null if the
     *     intent is invalid
     */
    Directive parseDirective(Intent simIntent) {
        if (simIntent == null) {
            Log.e(TAG, "Received null intent");
            return null;
        }

        Log.d(TAG, "Parse Directive with DirectiveParser and SimDirective");
        // fromIntent may yield null, which isDirectiveValid rejects before any namespace check.
        Directive directive = getSimDirectiveFromIntent(simIntent);
        if (isDirectiveValid(directive)) {
            return directive;
        } else {
            return null;
        }
    }

    boolean isDirectiveValid(final Directive directive) {
        boolean ret = false;
        if (null == directive) {
            Log.w(TAG, "Parsed directive is null");
        } else if (!"Alexa.DataStore.PackageManager".equals(directive.mNamespace)) {
            Log.w(TAG, "Unknown namespace " + directive.mNamespace);
        } else {
            ret = true;
        }
        return ret;
    }

    void handlePackageManagerDirective(Directive directive, Context context) {
        // A new MetricsManager is made and initialised for every directive before DirectiveManager
        // passes it on to the handler.
        mMetricsManager = getMetricManager(context);
        mMetricsManager.init();
        handleDirective(directive, context);
    }

    void handleDirective(final Directive directive, Context context) {
        // Relies on mMetricsManager having been set by handlePackageManagerDirective; called on
        // its own first, it passes null.
        DirectiveManager.handleDirective(mMetricsManager, directive, context);
    }

    Directive getSimDirectiveFromIntent(final Intent intent) {
        return DirectiveIntent.fromIntent(intent);
    }

    MetricsManager getMetricManager(Context context) {
        return new MetricsManager(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
