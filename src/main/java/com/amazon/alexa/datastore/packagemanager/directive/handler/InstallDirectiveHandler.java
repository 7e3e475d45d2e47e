/*
 * Installs a package described by a directive by staging its files in a temporary directory and
 * then swapping them into the package root. It parses the URI and the manifest, writes the
 * resources and the manifest to the temporary directory, stores widget data, and inflates
 * presentation definitions. It then replaces the package directory under the synchronisation
 * helper, setting the package state to IN_PROGRESS before the swap and to INSTALLED after it. On
 * success it broadcasts INSTALLED, schedules a delayed state report, and records storage and
 * latency metrics. On failure it records a failed metric, reports the error and deletes the
 * temporary directory.
 */
package com.amazon.alexa.datastore.packagemanager.directive.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.event.client.handler.EventHandler;
import com.amazon.alexa.datastore.event.client.utils.DeviceContextUtil;
import com.amazon.alexa.datastore.packagemanager.directive.StateChangeBroadcastSender;
import com.amazon.alexa.datastore.packagemanager.directive.StateReportEventJob;
import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.InstallPackageDirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.Manifest;
import com.amazon.alexa.datastore.packagemanager.dto.PackageInstallationState;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerError;
import com.amazon.alexa.datastore.packagemanager.dto.PackageState;
import com.amazon.alexa.datastore.packagemanager.dto.Resource;
import com.amazon.alexa.datastore.packagemanager.model.PackageManifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.model.Presentation;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.PMSyncManager;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.SynchronisationHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Install handler that keeps the context beyond the base collaborators, because it needs it to
 * build the delayed state report job.
 */
public class InstallDirectiveHandler extends DirectiveHandler {

    private static final String TAG = InstallDirectiveHandler.class.getName();
    /**
     * Used only by getStateReportEventJob to construct each StateReportEventJob.
     */
    private final Context context;
    /**
     * 300000 ms is five minutes between a successful install and the state report it schedules.
     */
    protected static final long STATE_REPORT_EVENT_DELAY_MS = 300000L;
    /**
     * Static, so one flag is shared by every handler instance; it is true from the moment a report
     * is posted until that posted job starts.
     */
    protected static final AtomicBoolean isStateReportEventScheduled = new AtomicBoolean(false);

    InstallDirectiveHandler(MetricsManager metricsManager,
                            FileSystemAccessor fileSystemAccessor,
                            SynchronisationHelper synchronisationHelper,
                            DataStoreAccessor dataStoreAccessor,
                            StateChangeBroadcastSender broadcastSender,
                            String dataDir,
                            EventHandler eventHandler,
                            DeviceContextUtil deviceContextUtil,
                            final Context context) {
        super(metricsManager, fileSystemAccessor,synchronisationHelper,dataStoreAccessor,broadcastSender,dataDir,eventHandler,deviceContextUtil);
        this.context = context;
    }

    /**
     * Both constructors keep the same context, so the scheduled job works the same whichever
     * constructor built the handler.
     */
    InstallDirectiveHandler(MetricsManager metricsManager, final Context context) {
        super(metricsManager, context);
        this.context = context;
    }

    @Override
    public void handleDirective(DirectivePayload dp) {

        PackageURI packageUri;
        String tempDirectory;
        String packageDir;
        // Stays null when no earlier state is recorded, or when the failure happens before the
        // read at the data store; the catch block writes FAILED only in that case.
        PackageState packageState = null;
        InstallPackageDirectivePayload payload = (InstallPackageDirectivePayload) dp;
        // Stays null if getManifest throws, so the failure path may receive a null namespace.
        String packageNamespace = null;
        // Start time for the latency metric recorded on both the success path and the failure
        // path.
        long start = System.currentTimeMillis();

        // A null parse result is reported straight away, before any metric event exists, so no
        // latency or success metric is recorded for it.
        packageUri = PackageURI.parse(payload.getUri());
        if(packageUri == null) {
            PackageManagerError error = PackageManagerError.INSTALL_PACKAGE_ERROR;
            error.setErrorMsg("Package URI is null");
            handleError(error, payload.getClientId(), payload.getUri());
            return;
        }
        String metricEvent = mMetricsManager.createEmptyMetricEvent(DataStoreIngress.PackageManager.name(), "Packages");

        // Both paths come from the data directory and the URI; the files are built in the
        // temporary path and reach packageDir only at overwritePackageDirectory.
        tempDirectory = PMSyncManager.getPackageTempDirectory(dataDirectory, packageUri);
        packageDir = PackageManagerUtils.getPackageRootDirectory(dataDirectory, packageUri);

        try {
            // The manifest type parsed here selects the namespace, and it also decides which of
            // handleOldWidgets and inflatePresentationDefinitions does any work.
            Manifest installedManifest = getManifest(payload);
            packageNamespace = PackageManagerUtils.getPkgManagerNamespace(packageUri, installedManifest.getManifestType());

            // Clears leftovers of an earlier attempt before staging; a failure here is only
            // logged, and the method returns without a metric, an error event or a state change.
            try {
                mFileSystemAccessor.removeDirectory(tempDirectory);
                packageState = mDataStoreAccessor.getPackageState(packageNamespace);
            }
            catch (Exception e) {
                Log.e(TAG, "Error while initializing variables in install directive handler", e);
                return;
            }

            // Resources must be staged before inflatePresentationDefinitions runs, because it
            // reads the presentation and document files back from the temporary directory.
            writeResources(payload, tempDirectory);
            writeManifestContents(payload, tempDirectory, packageNamespace, installedManifest);

            handleOldWidgets(installedManifest, payload, packageNamespace);
            inflatePresentationDefinitions(installedManifest, tempDirectory);

            // Runs only after every staging step has succeeded, so an exception during staging
            // leaves packageDir unchanged.
            overwritePackageDirectory(tempDirectory, packageDir, packageNamespace, installedManifest, packageUri);
            sendBroadcastAndEvents(packageUri, metricEvent);

            recordMetrics(start, metricEvent, "DSPM_InstallPackageDirective_Latency", "DSPM_InstallPackageDirective_Success", true);
            Log.i(TAG, String.format("Package Installation Successful for %s", packageUri));
        }
        catch (Exception e) {
            // Error reporting sits in its own try block, so if reporting throws, the inner catch
            // still tries once more to delete the temporary directory.
            try {
                Log.e(TAG, String.format("Package Installation Failed for %s", packageUri), e);
                recordMetrics(start, metricEvent, "DSPM_InstallPackageDirective_Latency", "DSPM_InstallPackageDirective_Success", false);
                PackageManagerError error = PackageManagerError.INSTALL_PACKAGE_ERROR;
                error.setErrorMsg(String.format("Error while installing package: %s", e.getMessage()));
                // packageUri cannot be null here, because the null case returned before the outer
                // try.
                handleError(error, payload.getClientId(), packageUri.toString());
                mFileSystemAccessor.removeDirectory(tempDirectory);
                // Example: on a first install packageState is null, so FAILED is stored and
                // broadcast; on a reinstall over an existing package the stored state is left as
                // it is.
                if(packageState == null) {
                    mDataStoreAccessor.updatePackageState(packageNamespace, new PackageState(PackageInstallationState.FAILED.name(), null));
                    mBroadcastSender.sendBroadcast(packageUri, PackageInstallationState.FAILED);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "Error while sending error event", ex);
                try {
                    mFileSystemAccessor.removeDirectory(tempDirectory);
                }
                catch (IOException ioException) {
                    Log.e(TAG, "Error while removing temp directory: ", ioException);
                }
            }
        }
    }

    /**
     * Broadcasts INSTALLED, then requests the shared delayed report, then records storage usage
     * against the same metric event used for latency.
     */
    private void sendBroadcastAndEvents(PackageURI packageUri, String metricEvent) {
        mBroadcastSender.sendBroadcast(packageUri, PackageInstallationState.INSTALLED);
        scheduleStateReportEvent(STATE_REPORT_EVENT_DELAY_MS);
        recordStorageMetric(metricEvent);
    }

    /**
     * State moves IN_PROGRESS then INSTALLED around the swap; if the swap throws, IN_PROGRESS
     * remains unless no earlier state existed, in which case handleDirective's catch overwrites it
     * with FAILED.
     */
    private synchronized void overwritePackageDirectory(final String tempDirectory, final String packageDir,
                                         final String packageNamespace, final Manifest installedManifest,
                                            final PackageURI packageUri) throws IOException {
        String packageVersion = installedManifest.fetchPackageVersion();
        Log.d(TAG, String.format("Version for %s is: %s", packageNamespace, packageVersion));
        mDataStoreAccessor.updatePackageState(packageNamespace, new PackageState(PackageInstallationState.IN_PROGRESS.name(), packageVersion));
        mSynchronisationHelper.synchronisedReplaceDirectory(tempDirectory, packageDir, packageUri);
        mDataStoreAccessor.updatePackageState(packageNamespace, new PackageState(PackageInstallationState.INSTALLED.name(), packageVersion));
    }

    private void writeManifestContents(final InstallPackageDirectivePayload payload, final String tempDirectory,
                                       final String packageNamespace, final Manifest installedManifest) throws IOException {
        // Serializes the raw manifest from the payload rather than the parsed Manifest, so the
        // stored file matches what the directive sent.
        String manifest = mObjectMapper.writeValueAsString(payload.getManifest());
        mFileSystemAccessor.write(tempDirectory, "manifest", manifest);
        //Write package type (Widget/Package) and uri to the data store
        mDataStoreAccessor.putValue(packageNamespace,"packageType",installedManifest.getManifestType().name());
        mDataStoreAccessor.putValue(packageNamespace, "packageUri", payload.getUri());
        Log.d(TAG, String.format("Manifest written for package %s", payload.getUri()));
    }

    /**
     * A null payload or resource list writes nothing; otherwise each path is checked against the
     * temporary directory before its content is written as JSON.
     */
    private void writeResources(final InstallPackageDirectivePayload payload, final String tempDirectory) throws IOException {
        if (payload == null || payload.getResources() == null) {
            return;
        }
        for (Resource resource : payload.getResources()) {
            requireInsideDirectory(tempDirectory, resource.getPath());
            mFileSystemAccessor.write(tempDirectory, resource.getPath(), mObjectMapper.writeValueAsString(resource.getContent()));
            Log.d(TAG, String.format("Resource %s written for package %s", resource.getPath(), payload.getUri()));
        }
    }

    /**
     * Only PACKAGE manifests are handled; each presentation file is read from the staged
     * resources, its URL fields are replaced by file contents, the package extensions are
     * attached, and the result is written back to the same path.
     */
    private void inflatePresentationDefinitions(final Manifest installedManifest, final String tempDirectory) throws IOException {
        if(installedManifest == null || installedManifest.getManifestType() != Manifest.ManifestType.PACKAGE) {
            return;
        }
        PackageManifest packageManifest = (PackageManifest) installedManifest;
        List<Presentation> presentationFiles = packageManifest.getPresentationDefinitions();
        for(Presentation presentation : presentationFiles){
            String presentationFilePath = presentation.getUrl();
            requireInsideDirectory(tempDirectory, presentationFilePath);
            ObjectNode presentationFile = mFileSystemAccessor.readJsonFile(tempDirectory, presentationFilePath);
            // A presentation listed in the manifest but not staged as a resource aborts the whole
            // install through the caller's catch block.
            if(presentationFile == null) {
                throw new IOException("Presentation definition file not found in resources for "+presentationFilePath);
            }
            // Example: {"documentUrl":"docs/main.json"} becomes {"document":{…parsed contents of
            // docs/main.json…}}.
            if(presentationFile.has("documentUrl")) {
                replaceUrlWithFileContent(presentationFile, "documentUrl", tempDirectory, "document");
                Log.i(TAG, String.format("Inflated document for presentation file: %s", presentationFilePath));
            }
            if(presentationFile.has("datasourceUrl")){
                replaceUrlWithFileContent(presentationFile, "datasourceUrl", tempDirectory, "datasource");
                Log.i(TAG, String.format("Inflated data source for presentation file: %s", presentationFilePath));
            }

            // The same package-level extensions object is copied into every presentation file and
            // replaces any existing "extensions" field.
            Object packageExtensions = packageManifest.getExtensions();
            if(packageExtensions != null) {
                JsonNode extensionsNode = mObjectMapper.convertValue(packageExtensions, JsonNode.class);
                presentationFile.set("extensions",extensionsNode);
            }

            String presentationFileContent = mObjectMapper.writeValueAsString(presentationFile);
            mFileSystemAccessor.write(tempDirectory, presentationFilePath, presentationFileContent);
            Log.i(TAG, String.format("Overwritten presentation file: %s", presentationFilePath));
        }
    }

    /**
     * Removes urlKey from the node, checks the referenced path, reads it as JSON and stores it
     * under fieldName; a missing file throws an IOException, which fails the install.
     */
    private void replaceUrlWithFileContent(ObjectNode presentationFile, final String urlKey,
                                                  final String tempDirectory, final String fieldName) throws IOException {
        String documentPath = presentationFile.remove(urlKey).textValue();
        requireInsideDirectory(tempDirectory, documentPath);
        ObjectNode documentObj = mFileSystemAccessor.readJsonFile(tempDirectory, documentPath);
        if(documentObj == null) {
            throw new IOException("Could not find file "+ documentPath +" in resources");
        }
        presentationFile.set(fieldName, documentObj);
    }

    /**
     * Canonicalizing both paths resolves ".." segments; for example, base /d/tmp/p with path
     * "../q/x" resolves to /d/tmp/q/x, which lies outside /d/tmp/p/ and throws. A null path
     * returns without a check.
     */
    private static void requireInsideDirectory(final String baseDirectory, final String relativePath) throws IOException {
        if (relativePath == null) {
            return;
        }
        File base = new File(baseDirectory).getCanonicalFile();
        File target = new File(base, relativePath).getCanonicalFile();
        // Absolute paths are rejected even when they point inside the base; the trailing separator
        // stops /d/tmp/p2/x from matching base /d/tmp/p.
        if (new File(relativePath).isAbsolute()
                || !(target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator))) {
            throw new IOException("Path " + relativePath + " is outside of the package directory");
        }
    }

    /**
     * Round-trips the payload's manifest object through JSON so that parseManifest can build the
     * typed Manifest.
     */
    private Manifest getManifest(InstallPackageDirectivePayload payload) throws JsonProcessingException {
        String manifestString = mObjectMapper.writeValueAsString(payload.getManifest());
        return PackageManagerUtils.parseManifest(manifestString);
    }

    /**
     * For WIDGET manifests only, stores the full manifest and any resources whose last path
     * component is "content" or "credentials" under data store keys of the same names; for
     * example, "res/content" matches.
     */
    private void handleOldWidgets(final Manifest installedManifest, final InstallPackageDirectivePayload payload, final String packageNamespace) throws IOException {
        if(installedManifest == null || installedManifest.getManifestType() != Manifest.ManifestType.WIDGET) {
            return;
        }
        String manifestContent = mObjectMapper.writeValueAsString(payload.getManifest());
        mDataStoreAccessor.putValue(packageNamespace, "manifest", manifestContent);
        // As in writeResources, a missing resource list means there is nothing more to store.
        if (payload.getResources() == null) {
            return;
        }
        for(Resource resource: payload.getResources()) {
            String resourcePath = resource.getPath();
            String resourceName = new File(resourcePath).getName();
            if("content".equals(resourceName)) {
                String contentContents = mObjectMapper.writeValueAsString(resource.getContent());
                mDataStoreAccessor.putValue(packageNamespace, "content", contentContents);
            }
            if("credentials".equals(resourceName)) {
                String authContents = mObjectMapper.writeValueAsString(resource.getContent());
                mDataStoreAccessor.putValue(packageNamespace, "credentials", authContents);
            }
        }
    }

    /**
     * Sets the flag atomically before posting, as the flag is shared by every instance. The flag is
     * cleared just before the job runs, so an install arriving during the job schedules a fresh
     * report.
     */
    synchronized void scheduleStateReportEvent(long delay){
        // compareAndSet lets exactly one caller, across threads and instances, post the job while
        // another post is still pending; the others return at once.
        if(!isStateReportEventScheduled.compareAndSet(false, true)){
            Log.d(TAG,"State Report event already scheduled for install directive.");
            return;
        }
        // The runnable goes to the main looper and runs after delay milliseconds.
        getOSHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isStateReportEventScheduled.set(false);
                getStateReportEventJob().execute();
            }
        }, delay);
        Log.d(TAG, "State Report scheduled for Install Directive.");
    }

    /**
     * Protected factory that creates a new job for each run and can be overridden to substitute
     * the job.
     */
    protected StateReportEventJob getStateReportEventJob(){
        return new StateReportEventJob(context);
    }

    /**
     * Each call creates a new Handler bound to the main looper; it is overridable in the same way
     * as the job factory.
     */
    protected Handler getOSHandler(){
        return new Handler(Looper.getMainLooper());
    }

}
