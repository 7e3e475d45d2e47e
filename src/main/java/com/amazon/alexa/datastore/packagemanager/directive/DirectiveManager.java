/*
 * Turns a PackageManager directive into work: the directive name is mapped to a
 * PackageManagerDirective, the payload is parsed for that kind, and a handler from
 * DirectiveHandlerFactory runs it and is then closed. The handler is closed in the finally block
 * whether handling succeeds or throws. Only JsonProcessingException is caught here; any other
 * exception reaches the caller after that cleanup. A second entry point skips parsing and has
 * DirectiveHandler send the package state report used at boot.
 */
package com.amazon.alexa.datastore.packagemanager.directive;

import amazon.speech.simclient.directive.Directive;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.packagemanager.directive.handler.DirectiveHandler;
import com.amazon.alexa.datastore.packagemanager.directive.handler.DirectiveHandlerFactory;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerDirective;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Class for handling directives of PackageManager namespace and delegating them to
 * the appropriate directive handler.
 */
public class DirectiveManager {
    private static final String TAG = DirectiveManager.class.getName();

    public static void handleDirective(MetricsManager metricsManager, Directive directive, Context context) {
        // Left null until the factory returns, so the finally block closes a handler only if one
        // was actually created; a failure in name mapping or payload parsing leaves nothing to
        // close.
        DirectiveHandler directiveHandler = null;
        try {
            PackageManagerDirective packageManagerDirective = PackageManagerDirective.fromValue(directive.mName);
            // The directive kind is resolved first because the payload type to parse into depends
            // on it.
            DirectivePayload directivePayload = PackageManagerUtils.parse(packageManagerDirective, directive.mPayload);

            directiveHandler = DirectiveHandlerFactory.getDirectiveHandler(packageManagerDirective, metricsManager, context);
            Log.i(TAG, String.format("Calling directive handler for %s", packageManagerDirective.getName()));
            directiveHandler.handleDirective(directivePayload);
            Log.d(TAG, String.format("Directive Executed for %s", packageManagerDirective.getName()));
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error while reading JSON: ", e);
        } finally {
            if (directiveHandler != null) {
                try {
                    directiveHandler.close();
                } catch (Exception e) {
                    // A close failure is logged and swallowed, so it cannot replace a result or an
                    // exception already leaving the try block.
                    Log.e(TAG, String.format("Error while closing handler for %s", directive.mName));
                }
            }
        }
    }

    /**
     * Send the state of the registered Packages to the cloud.
     * Called on boot complete for reconciling the state of packages between the cloud and the device.
     */
    public static void handleBootCompleteAndSendPackageManagerState(Context context, MetricsManager metricsManager) {
        // No directive is involved here; the handler's static method builds and sends the report
        // from the context and metrics manager alone.
        DirectiveHandler.sendStateReportEvent(context, metricsManager);
    }
}
