/*
 * Base class for package-manager directive handlers: it holds the storage, metrics, event and
 * broadcast collaborators, either injected or built from an Android Context, and subclasses supply
 * handleDirective. Its main shared path is the state report. It reads every namespace from the
 * data store and keeps only installed packages with readable metadata. It serialises them to JSON
 * and registers that JSON as device context, and only the success callback sends the StateReport
 * event. Failures along that path become PackageManagerError events through handleError and
 * createErrorEvent. Callers own each handler and finish with close, which disconnects the data
 * store accessor.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.event.client.dto.Event;
import com.amazon.alexa.datastore.event.client.dto.EventPayload;
import com.amazon.alexa.datastore.event.client.dto.Header;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.event.client.interfaces.DeviceContextCallback;
import com.amazon.alexa.datastore.event.client.utils.DeviceContextUtil;
import com.amazon.alexa.datastore.packagemanager.directive.StateChangeBroadcastSender;
import com.amazon.alexa.datastore.packagemanager.dto.ContextPayload;
import com.amazon.alexa.datastore.packagemanager.dto.Credentials;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.Manifest;
import com.amazon.alexa.datastore.packagemanager.dto.PackageInformation;
import com.amazon.alexa.datastore.packagemanager.dto.PackageInstallationState;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerDirective;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerError;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerErrorEventPayload;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerEvent;
import com.amazon.alexa.datastore.packagemanager.dto.PackageState;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.SynchronisationHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implemented by the class that handles package manager directives.
 */
public abstract class DirectiveHandler {

    private static final String TAG = DirectiveHandler.class.getCanonicalName();

    /**
     * Used only by sendStateReportEvent to register the package list as device context before the
     * StateReport event goes out.
     */
    private final DeviceContextUtil mDeviceContextUtil;

    protected final FileSystemAccessor mFileSystemAccessor;

    protected final SynchronisationHelper mSynchronisationHelper;

    protected final DataStoreAccessor mDataStoreAccessor;

    protected final StateChangeBroadcastSender mBroadcastSender;

    protected final MetricsManager mMetricsManager;

    protected final EventHandler mEventHandler;

    protected final ObjectMapper mObjectMapper;

    /**
     * Application data directory root; recordStorageMetric appends filestore/packages to it to
     * find the stored package files.
     */
    protected final String dataDirectory;

    /**
     * Injection constructor: every collaborator is supplied by the caller except the ObjectMapper,
     * which each instance creates for itself.
     */
    protected DirectiveHandler(MetricsManager metricsManager, FileSystemAccessor fileSystemAccessor,
                               SynchronisationHelper synchronisationHelper,
                               DataStoreAccessor dataStoreAccessor, StateChangeBroadcastSender broadcastSender,
                               String dataDirectory, EventHandler eventHandler, final DeviceContextUtil deviceContextUtil) {
        mDeviceContextUtil = deviceContextUtil;
        mObjectMapper = new ObjectMapper();
        mMetricsManager = metricsManager;
        mFileSystemAccessor = fileSystemAccessor;
        mSynchronisationHelper = synchronisationHelper;
        mDataStoreAccessor = dataStoreAccessor;
        this.dataDirectory = dataDirectory;
        mBroadcastSender = broadcastSender;
        mEventHandler = eventHandler;
    }

    /**
     * Context constructor: builds every collaborator itself, and the SynchronisationHelper is
     * handed the same FileSystemAccessor instance this handler keeps.
     */
    protected DirectiveHandler(MetricsManager metricsManager, Context context) {
        mObjectMapper = new ObjectMapper();
        mMetricsManager = metricsManager;
        mFileSystemAccessor = new FileSystemAccessor();
        mSynchronisationHelper = new SynchronisationHelper(mFileSystemAccessor);
        mDataStoreAccessor = new DataStoreAccessor(context);
        this.dataDirectory = context.getApplicationInfo().dataDir;
        mBroadcastSender = new StateChangeBroadcastSender(context);
        mEventHandler = new EventHandler(context);
        mDeviceContextUtil = new DeviceContextUtil(context);
    }

    /**
     * Sends the state report event using a report state handler, closing it afterwards.
     *
     * @param context        - application context
     * @param metricsManager - metrics manager
     */
    public static void sendStateReportEvent(Context context, MetricsManager metricsManager) {
        // The factory maps REPORT_STATE to a ReportStateDirectiveHandler, and that handler is then
        // given a null payload.
        final DirectiveHandler directiveHandler = DirectiveHandlerFactory.getDirectiveHandler(
                PackageManagerDirective.REPORT_STATE, metricsManager, context);
        try {
            directiveHandler.handleDirective(null);
        } finally {
            // close runs in finally, so the data store accessor is disconnected even when
            // handleDirective throws; an exception from close is only logged, while one from
            // handleDirective still propagates to the caller.
            try {
                directiveHandler.close();
            } catch (Exception e) {
                Log.e(TAG, "Error while sending State Report Event", e);
            }
        }
    }

    /**
     * Execute the required task corresponding to the particular directive type.
     *
     * @param payload - The directive payload
     */
    public abstract void handleDirective(final DirectivePayload payload);

    /**
     * Closes the handler, closing open resources.
     */
    public void close() {
        // Releases the data store accessor; the static sendStateReportEvent calls this, and other
        // callers must do the same once a handler is finished.
        mDataStoreAccessor.disconnect();
    }

    /**
     * Handle error.
     *
     * @param error         - error object
     * @param clientId      - client ID
     * @param packageUri    - package URI
     */
    void handleError(final PackageManagerError error,
                     final String clientId, final String packageUri) {

        // createErrorEvent returns null when the payload cannot be serialised; in that case
        // nothing is sent and only the log records the failure.
        final Event event = createErrorEvent(error, clientId, packageUri);

        // Send the error event
        if (event != null) {
            mEventHandler.handleEvent(event);
        }
    }

    /**
     * Send the state report event.
     */
    /* package */ void sendStateReportEvent() {
        try {
            // Overall start time, captured by the callback below so the total latency also covers
            // the asynchronous device-context step.
            long startTime = System.currentTimeMillis();
            // One metric event is created up front, and every later latency and success dimension
            // on this path is recorded against this same id.
            final String metricId = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.PackageManager.name(), "Packages");
            Log.d(TAG, "Send State Report Event called");

            final List<String> namespaces = mDataStoreAccessor.getAllNamespaces();
            // A null list means the lookup failed and gets an internal error event; an empty list
            // carries on and reports an empty package list with a count of 0.
            if (namespaces == null) {
                final PackageManagerError packageManagerError = PackageManagerError.PACKAGEMANAGER_INTERNAL_ERROR;
                packageManagerError.setErrorMsg("Failed to get installed packages info hence not sending state report event.");
                handleError(packageManagerError, null, null);

                return;
            }
            // Filters the namespaces down to installed packages; namespaces with missing or
            // unreadable data are dropped rather than failing the report.
            List<PackageInformation> packageInformationList = getPackageInformation(namespaces);
            ContextPayload contextPayload = new ContextPayload(packageInformationList);

            // A serialisation failure here jumps to the JsonProcessingException handler, so
            // neither device context nor the StateReport event is sent.
            final String payload = mObjectMapper.writeValueAsString(contextPayload);

            Log.d(TAG, String.format("Device context payload: %s", payload));

            // Counts packages after filtering, not namespaces: for example, 5 namespaces with 2
            // installed packages records 2.
            mMetricsManager.addLong(metricId, "DSPM_InstalledPackages_Count", (long) packageInformationList.size());

            // Separate start time so DSPM_DeviceContext_Latency measures only the addDeviceContext
            // round trip.
            final long addDeviceContextStartTime = System.currentTimeMillis();

            // The StateReport event is sent only from onSuccess, so the cloud receives it only
            // after the package list has been accepted as device context; both callbacks record
            // their metrics whenever they run.
            mDeviceContextUtil.addDeviceContext("Alexa.DataStore.PackageManager", "PackageManagerState", payload, true, new DeviceContextCallback() {
                @Override
                public void onSuccess() {
                    recordMetrics(addDeviceContextStartTime, metricId, "DSPM_DeviceContext_Latency", false);

                    long startSendStateReportEventTime = System.currentTimeMillis();

                    Log.i( TAG, "Device context is added successfully now sending StateReport event to cloud." );
                    // Build the state report message
                    final EventPayload eventPayload = new EventPayload( "{}" );
                    final Header header = new Header( "Alexa.DataStore.PackageManager", PackageManagerEvent.STATE_REPORT_EVENT.getName(), UUID.randomUUID().toString() );
                    final Event stateReportEvent = new Event( header, eventPayload );

                    // Send the state report event
                    mEventHandler.handleEvent( stateReportEvent );
                    recordMetrics(startSendStateReportEventTime, metricId, "DSPM_StateReportEvent_Latency", false);

                    // On success three timings land on the metric: device-context latency,
                    // event-send latency, and overall latency with success true.
                    recordMetrics(startTime, metricId, "DSPM_ReportStateDirective_Latency",
                            "DSPM_ReportStateDirective_Success", true);

                    Log.i( TAG, "State Report Event sent to cloud." );
                }

                @Override
                public void onFailure() {
                    // On failure only the overall latency is recorded, with success false, and
                    // then an internal error event is sent instead of the StateReport.
                    recordMetrics(startTime, metricId, "DSPM_ReportStateDirective_Latency",
                            "DSPM_ReportStateDirective_Success", false);

                    Log.w( TAG, "Device context is not added hence not sending StateReport event to cloud." );
                    PackageManagerError packageManagerError = PackageManagerError.PACKAGEMANAGER_INTERNAL_ERROR;
                    packageManagerError.setErrorMsg("Device context is not added hence not sending StateReport event to cloud.");
                    handleError(packageManagerError, null, null);
                }
            });
        }catch (JsonProcessingException e) {
            Log.e(TAG, "Error while parsing state report event JSON", e);
            final PackageManagerError packageManagerError = PackageManagerError.PACKAGEMANAGER_INTERNAL_ERROR;
            packageManagerError.setErrorMsg("Error while sending state report event to cloud");
            handleError(packageManagerError, null, null);
        }

    }

    /**
     * Gets the package information required for device context
     *
     * @param namespaces List of installed packages
     * @return Returns List<PackageInformation>
     */
    protected List<PackageInformation> getPackageInformation(final List<String> namespaces) throws JsonProcessingException {
        // Each namespace must pass a chain of checks, and any missing, blank or unparseable value
        // skips just that namespace without stopping the loop. The checks are a packageType key
        // naming a ManifestType constant, a widgetState whose state is INSTALLED, and then the
        // type-specific data below.
        List<PackageInformation> packageInformationList = new ArrayList<>();

        for (String namespace : namespaces) {
            if (!mDataStoreAccessor.containsKey(namespace, "packageType")) {
                Log.i(TAG, String.format("Namespace %s does not contain PackageType Key", namespace));
                continue;
            }

            String value = mDataStoreAccessor.getValue(namespace, "packageType");
            if (value == null) {
                Log.i(TAG, String.format("Unable to fetch manifestType for %s", namespace));
                continue;
            }

            Manifest.ManifestType manifestType;
            try {
                // valueOf needs the exact constant name, so for example a stored "widget" in lower
                // case throws, and the namespace is skipped.
                manifestType = Manifest.ManifestType.valueOf(value);
            } catch (Exception e) {
                Log.e(TAG, String.format("Unable to parse manifest for %s", namespace));
                continue;
            }

            String widgetState = mDataStoreAccessor.getValue(namespace, "widgetState");
            if (StringUtils.isBlank(widgetState)) {
                Log.e(TAG, String.format("Unable to fetch package state for %s", namespace));
                continue;
            }

            // Like the credentials parse below, a corrupt widgetState skips only this namespace.
            PackageState packageState;
            try {
                packageState = mObjectMapper.readValue(widgetState, PackageState.class);
            } catch (JsonProcessingException e) {
                Log.e(TAG, String.format("Unable to parse package state for %s", namespace), e);
                continue;
            }
            if (packageState == null) {
                Log.e(TAG, String.format("State is null for %s", namespace));
                continue;
            }

            // This version is used only in the PACKAGE case; WIDGET packages take their version
            // from the stored manifest instead.
            final String version = packageState.getWidgetVersion();
            // The state string is compared with the enum name, so any state other than exactly
            // "INSTALLED" keeps the package out of the device context.
            if (!PackageInstallationState.INSTALLED.name().equals(packageState.getState())) {
                Log.i(TAG, String.format("Not adding %s in the device context because Package state is: %s ", namespace, packageState.getState()));
                continue;
            }

            // The continue statements inside this switch move on to the next namespace;
            // ManifestType constants with no case here add nothing to the list.
            switch (manifestType) {
                case WIDGET:
                    String credentialsStr = mDataStoreAccessor.getValue(namespace, "credentials");
                    if (StringUtils.isBlank(credentialsStr)) {
                        Log.e(TAG, String.format("Unable to fetch credentialsStr for %s", namespace));
                        continue;
                    }

                    String manifestStr = mDataStoreAccessor.getValue(namespace, "manifest");
                    if (StringUtils.isBlank(manifestStr)) {
                        Log.e(TAG, String.format("Unable to fetch manifestStr for %s", namespace));
                        continue;
                    }

                    // A null result means the manifest string could not be parsed.
                    Manifest manifest = PackageManagerUtils.parseManifest(manifestStr);
                    if (manifest == null) {
                        Log.e(TAG, String.format("Unable to parse manifest for %s", namespace));

                        continue;
                    }

                    try {
                        Credentials credentials = mObjectMapper.readValue(credentialsStr, Credentials.class);

                        if (credentials == null) {
                            Log.e(TAG, String.format("Credential is null for %s", namespace));
                            continue;
                        }

                        // A widget's package URI is rebuilt from the skill id extracted from its
                        // client id plus the package id, with null as the third argument.
                        PackageURI packageURI = PackageURI.parse(PackageManagerUtils.extractSkillIdFromClientId(credentials.getClientId()), credentials.getPackageId(), null);

                        // For widgets the reported version comes from the manifest's
                        // fetchPackageVersion rather than from widgetState.
                        PackageInformation packageInformation = new PackageInformation(credentials.getClientId(), packageURI.toString(),
                                manifest.fetchPackageVersion());

                        packageInformationList.add(packageInformation);

                    } catch (JsonProcessingException e) {
                        Log.e(TAG, String.format("Unable to parse credentials for %s", namespace), e);
                        continue;
                    }

                    break;

                case PACKAGE:
                    String packageUriStr = mDataStoreAccessor.getValue(namespace, "packageUri");
                    // Only null is checked here; a blank or malformed string reaches
                    // PackageURI.parse, whose null result is caught just below.
                    if (packageUriStr == null) {
                        Log.e(TAG, String.format("Unable to fetch packageUri for %s", namespace));
                        continue;
                    }

                    PackageURI packageURI = PackageURI.parse(packageUriStr);
                    if (packageURI == null) {
                        Log.e(TAG, String.format("Unable to parse packageUri for %s", packageUriStr));
                        continue;
                    }

                    // For packages the client id is derived from the URI authority instead of
                    // being read from stored credentials.
                    String clientId = PackageManagerUtils.getClientIdFromAuthority(packageURI.getAuthority());

                    PackageInformation packageInformation = new PackageInformation(clientId, packageURI.toString(), version);
                    packageInformationList.add(packageInformation);

                    break;
            }
        }
        return packageInformationList;
    }

    /**
     * Create Error Event .
     *
     * @param error         Error Object
     * @param clientId      Client Id
     * @param packageUri    Package URI
     * @return error event
     */
    private Event createErrorEvent(final PackageManagerError error, final String clientId,
                                   final String packageUri) {
        // Builds a PackageManagerError event with a fresh random message id; the client id and
        // package URI may be null, as they are for state-report errors.
        Event errorEvent;
        try {
            final Header header = new Header("Alexa.DataStore.PackageManager", PackageManagerEvent.PACKAGE_MANAGER_ERROR.getName(),
                    UUID.randomUUID().toString());
            final PackageManagerErrorEventPayload errorEventPayload = new PackageManagerErrorEventPayload(
                    clientId, packageUri, error.getErrorType(), error.getErrorMsg());
            final ObjectMapper mapper = new ObjectMapper();
            final EventPayload eventPayload = new EventPayload(mapper.writeValueAsString(errorEventPayload));
            errorEvent = new Event(header, eventPayload);
        } catch (IOException e) {
            Log.e(TAG, "Error while creating error event", e);
            errorEvent = null;
        }
        return errorEvent;
    }

    /**
     * Adds the total byte size of dataDirectory/filestore/packages to the given metric; any
     * exception is logged and the metric is skipped. A missing directory reports 0.
     */
    void recordStorageMetric(String metricTracker) {
        try {
            String filestoreDirectory = dataDirectory + File.separator + "filestore/packages";

            File dir = new File(filestoreDirectory);
            final long size = getSizeOfDirectory(dir);
            Log.d(TAG, String.format("Size of directory: %d", size));

            mMetricsManager.addLong(metricTracker, "DS_Packages_FS_Storage_Size", size);
        } catch (Exception exception) {
            Log.e(TAG, String.format("Unable to send package size metric. %s", exception.getMessage()), exception);
        }
    }

    /**
     * Calculates the total size of a directory based on the size of all the files
     * in it.
     *
     * @param dir - instance of {@link File} which represents the directory.
     * @return - size of the directory with all the files in it.
     */
    protected long getSizeOfDirectory(final File dir) {
        // Recursive sum of file lengths. For example, a.txt of 100 bytes plus sub/b of 50 bytes
        // gives 150. listFiles returns null for a missing path, a non-directory or an I/O error,
        // so such a directory adds 0.
        long size = 0;
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    size += getSizeOfDirectory(file);
                }
            }
        }
        return size;
    }

    /**
     * Records one dimension, the elapsed milliseconds under metricType, and passes result straight
     * through as the recordDimensions flag. For example, a start of 1000 and a current time of
     * 1250 records 250.
     */
    protected void recordMetrics(final long startTime, final String metricId, final String metricType, final boolean result) {
        final List<Pair<String, Object>> dimensions = Collections.singletonList(new Pair<>(metricType,
                System.currentTimeMillis() - startTime));

        mMetricsManager.recordDimensions(metricId, dimensions, result);
    }

    /**
     * Records elapsed milliseconds and the success boolean as two dimensions, and always passes
     * true to recordDimensions, so the outcome is carried only by the metricTypeSuccess dimension.
     */
    protected void recordMetrics(final long startTime, final String metricId, final String metricTypeMs, final String metricTypeSuccess, final boolean result) {
        final List<Pair<String, Object>> dimensions = Arrays.asList(new Pair<>(metricTypeMs,
                System.currentTimeMillis() - startTime), new Pair<>(metricTypeSuccess, result));

        mMetricsManager.recordDimensions(metricId, dimensions, true);
    }

}
