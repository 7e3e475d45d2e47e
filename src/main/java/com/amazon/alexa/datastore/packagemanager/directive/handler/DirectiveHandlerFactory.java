/*
 * Maps a directive type to a newly built handler on every call, so the caller owns the returned
 * instance and should close it.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerDirective;

public class DirectiveHandlerFactory {

    public static DirectiveHandler getDirectiveHandler(final PackageManagerDirective directiveType,
                                                       final MetricsManager metricsManager, final Context context) {
        switch(directiveType) {
            case INSTALL_PACKAGE:
                return new InstallDirectiveHandler(metricsManager, context);
            case REMOVE_PACKAGE:
                return new RemoveDirectiveHandler(metricsManager, context);
            case REPORT_STATE:
                return new ReportStateDirectiveHandler(metricsManager, context);
            // Any other type gets the invalid-directive handler rather than null; a null
            // directiveType throws NullPointerException at the switch.
            default:
                return new InvalidDirectiveHandler(metricsManager, context);
        }
    }
}
