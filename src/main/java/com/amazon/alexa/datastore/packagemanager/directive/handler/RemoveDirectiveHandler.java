/*
 * Removes an installed package by deleting its root directory through the synchronisation helper
 * and then clearing its state and namespace in the data store. It first rejects a null payload, a
 * null URI or an unparsable URI with REMOVE_PACKAGE_ERROR, returning before any metric event is
 * created. After a successful removal it broadcasts REMOVED, records storage and latency metrics,
 * and sends a state report straight away. Any exception during removal records a failed metric and
 * reports the error with the original URI string.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.event.client.utils.DeviceContextUtil;
import com.amazon.alexa.datastore.packagemanager.directive.StateChangeBroadcastSender;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.Manifest;
import com.amazon.alexa.datastore.packagemanager.dto.PackageInstallationState;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerError;
import com.amazon.alexa.datastore.packagemanager.dto.RemovePackageDirectivePayload;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.SynchronisationHelper;

import java.io.IOException;

public class RemoveDirectiveHandler extends DirectiveHandler {
    private static final String TAG = RemoveDirectiveHandler.class.getName();

    RemoveDirectiveHandler(MetricsManager metricsManager, FileSystemAccessor fileSystemAccessor,
                           SynchronisationHelper synchronisationHelper,
                           DataStoreAccessor dataStoreAccessor,
                           StateChangeBroadcastSender broadcastSender,
                           String dataDir,
                           EventHandler eventHandler,
                           DeviceContextUtil deviceContextUtil) {
        super(metricsManager, fileSystemAccessor,synchronisationHelper,dataStoreAccessor,broadcastSender,dataDir,eventHandler,deviceContextUtil);
    }

    RemoveDirectiveHandler(MetricsManager metricsManager, final Context context) {
        super(metricsManager, context);
    }

    @Override
    public void handleDirective(DirectivePayload dp) {


        // The null check comes after the cast, which succeeds for a null reference.
        RemovePackageDirectivePayload payload = (RemovePackageDirectivePayload) dp;
        long start = System.currentTimeMillis();

        if(payload == null){
            Log.e(TAG, "Payload is null");
            PackageManagerError error = PackageManagerError.REMOVE_PACKAGE_ERROR;
            error.setErrorMsg("Payload is null");
            handleError(error, null, null);
            return;
        }
        if(payload.getUri() == null){
            Log.e(TAG, "URI is null");
            PackageManagerError error = PackageManagerError.REMOVE_PACKAGE_ERROR;
            error.setErrorMsg("URI is null");
            // getUri() is null here, so the error carries the client id but no URI.
            handleError(error, payload.getClientId(), payload.getUri());
            return;
        }

        String packageUriString = payload.getUri();
        PackageURI packageUri = PackageURI.parse(packageUriString);
        // A non-null URI that PackageURI.parse cannot read gets its own message that includes the
        // raw string.
        if(packageUri == null) {
            String errorMsg = String.format("Error while parsing uri: %s", packageUriString);
            Log.e(TAG, errorMsg);
            PackageManagerError error = PackageManagerError.REMOVE_PACKAGE_ERROR;
            error.setErrorMsg(errorMsg);
            handleError(error, payload.getClientId(), packageUriString);
            return;
        }

        // The installed manifest type is not read, so both the widget namespace and the package
        // namespace are derived for the data store step.
        String packageDir = PackageManagerUtils.getPackageRootDirectory(dataDirectory, packageUri);
        String widgetNamespace = PackageManagerUtils.getPkgManagerNamespace(packageUri, Manifest.ManifestType.WIDGET);
        String packageNamespace = PackageManagerUtils.getPkgManagerNamespace(packageUri,Manifest.ManifestType.PACKAGE);
        // The metric event is created only after validation, so rejected payloads produce no
        // latency or success metric.
        String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.PackageManager.name(), "Packages");

        try {
            // Files are removed first. If this throws, the data store entries are left in place,
            // a failure metric is recorded and an error event is sent.
            mSynchronisationHelper.synchronisedRemoveDirectory(packageDir, packageUri);
            Log.d(TAG, String.format("Package %s removed from file system", packageUri));

            // The widget namespace is tried first; an IOException from either call switches to the
            // package namespace, and any other exception, including one from the fallback, goes to
            // the outer catch.
            try {
                mDataStoreAccessor.removePackageState(widgetNamespace);
                mDataStoreAccessor.removeNamespace(widgetNamespace);
            } catch(IOException e) {
                mDataStoreAccessor.removePackageState(packageNamespace);
                mDataStoreAccessor.removeNamespace(packageNamespace);
            }

            Log.d(TAG, String.format("Package %s removed from data store", packageUri));
            // The broadcast and the metrics follow both the file and data store removals, so
            // REMOVED is sent only when both succeeded.
            mBroadcastSender.sendBroadcast(packageUri, PackageInstallationState.REMOVED);
            recordStorageMetric(metricEvent);
            recordMetrics(start, metricEvent, "DSPM_RemovePackageDirective_Latency", "DSPM_RemovePackageDirective_Success", true);

            // The report is sent immediately, unlike the install path, which waits five minutes
            // and coalesces requests through a shared flag.
            sendStateReportEvent();
        } catch(Exception e) {
            Log.e(TAG, String.format("Package Removal Failed for %s", packageUri), e);
            recordMetrics(start, metricEvent, "DSPM_RemovePackageDirective_Latency", "DSPM_RemovePackageDirective_Success", false);
            PackageManagerError error = PackageManagerError.REMOVE_PACKAGE_ERROR;
            error.setErrorMsg(String.format("Error while removing package: %s", e.getMessage()));
            // Uses the raw URI string, so the error matches the text the directive carried.
            handleError(error, payload.getClientId(), packageUriString);
        }
    }
}
