/*
 * Answers any directive routed to it by reporting PackageManagerError.VALIDATION_ERROR, without
 * reading the payload and without touching files, the data store or metrics.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.event.client.utils.DeviceContextUtil;
import com.amazon.alexa.datastore.packagemanager.directive.StateChangeBroadcastSender;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerError;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.SynchronisationHelper;

/**
 * Handler whose only behavior is to report a validation error; it neither stores nor reads
 * anything of its own.
 */
public class InvalidDirectiveHandler extends DirectiveHandler {
    /**
     * Constructor
     *
     * @param metricsManager            metrics manager
     * @param fileSystemAccessor        file system accessor
     * @param dataStoreAccessor         data store accessor
     * @param dataDir                   data directory
     */
    InvalidDirectiveHandler(MetricsManager metricsManager, FileSystemAccessor fileSystemAccessor, SynchronisationHelper synchronisationHelper, DataStoreAccessor dataStoreAccessor, StateChangeBroadcastSender broadcastSender, String dataDir, EventHandler eventHandler, DeviceContextUtil deviceContextUtil) {
        super(metricsManager, fileSystemAccessor, synchronisationHelper, dataStoreAccessor, broadcastSender,dataDir, eventHandler,deviceContextUtil);
    }

    InvalidDirectiveHandler(MetricsManager metricsManager, final Context context) {
        super(metricsManager, context);
    }

    @Override
    public void handleDirective(DirectivePayload dp) {
        // The payload is ignored, and null is passed for both the client id and the URI whatever
        // the directive contained.
        handleError(PackageManagerError.VALIDATION_ERROR, null, null);
    }
}
