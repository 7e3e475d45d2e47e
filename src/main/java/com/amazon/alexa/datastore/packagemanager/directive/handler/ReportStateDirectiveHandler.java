/*
 * Handles a report-state directive by sending a state report event at once, without reading the
 * payload and without touching files, the data store or metrics.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.event.client.utils.DeviceContextUtil;
import com.amazon.alexa.datastore.packagemanager.directive.StateChangeBroadcastSender;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.SynchronisationHelper;

public class ReportStateDirectiveHandler extends DirectiveHandler {
    private static final String TAG = ReportStateDirectiveHandler.class.getName();

    ReportStateDirectiveHandler(MetricsManager metricsManager, FileSystemAccessor fileSystemAccessor,
                                SynchronisationHelper synchronisationHelper,
                                DataStoreAccessor dataStoreAccessor,
                                StateChangeBroadcastSender broadcastSender,
                                String dataDir, EventHandler eventHandler, DeviceContextUtil deviceContextUtil) {
        super(metricsManager, fileSystemAccessor,synchronisationHelper,dataStoreAccessor,broadcastSender,dataDir,eventHandler,deviceContextUtil);
    }

    ReportStateDirectiveHandler(MetricsManager metricsManager, final Context context) {
        super(metricsManager, context);
    }

    /**
     * Each call sends its own report immediately; there is no delay and no check of the flag that
     * InstallDirectiveHandler uses to coalesce its scheduled reports.
     */
    @Override
    public void handleDirective(DirectivePayload dp) {
        Log.d(TAG, "handleDirective called");
        sendStateReportEvent();
    }
}
