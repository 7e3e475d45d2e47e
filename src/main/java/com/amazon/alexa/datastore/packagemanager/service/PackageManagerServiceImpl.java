/*
 * Serves the package manager binder interface: it hands package resource files to clients as
 * read-only file descriptors, reports package install state, and relays install-state changes from
 * Data Store. Resource requests run on a shared thread pool under a per-package read lock. Each
 * request resolves a path inside the package root, reads the file, and on a miss copies the
 * matching Data Store key to disk and retries once. State reads and subscriptions go to the
 * "widgetState" key of the "Packages" store, in the package namespace, the widget namespace, or
 * both. Each client id maps to one cached DataStoreClient, created on first use by
 * getDataStoreClient and dropped on disconnect, client death or destroy.
 */
package com.amazon.alexa.datastore.packagemanager.service;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.alexa.datastore.client.DataStoreClient;
import com.amazon.alexa.datastore.client.NotificationType;
import com.amazon.alexa.datastore.client.callback.ConnectionCallback;
import com.amazon.alexa.datastore.client.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.callback.NotificationListener;
import com.amazon.alexa.datastore.client.callback.UnsubscribeResultCallback;
import com.amazon.alexa.datastore.client.error.DataStoreError;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.packagemanager.directive.handler.DirectiveHandler;
import com.amazon.alexa.datastore.packagemanager.dto.PackageInstallationState;
import com.amazon.alexa.datastore.packagemanager.dto.PackageState;
import com.amazon.alexa.datastore.packagemanager.model.Manifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageManifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.model.Presentation;
import com.amazon.alexa.datastore.packagemanager.model.error.ErrorCode;
import com.amazon.alexa.datastore.packagemanager.model.java.IConnectionCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IGetResourceCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IGetStateCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IPackageManager;
import com.amazon.alexa.datastore.packagemanager.model.java.IParcelableObject;
import com.amazon.alexa.datastore.packagemanager.model.java.IParcelableResource;
import com.amazon.alexa.datastore.packagemanager.model.java.IStateListener;
import com.amazon.alexa.datastore.packagemanager.model.java.IUnsubscribeResultCallback;
import com.amazon.alexa.datastore.packagemanager.model.utils.ParsingUtils;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.PMSyncManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete implementation for {@link IPackageManager}
 */
public class PackageManagerServiceImpl extends IPackageManager.Stub {
    private static final String TAG = PackageManagerServiceImpl.class.getCanonicalName();

    /**
     * Resource paths that are also keys in the widget's Data Store namespace; only these can be
     * copied from Data Store when the file is missing on disk.
     */
    private static final Set<String> WIDGET_KEYS_IN_DATASTORE =
            new HashSet<>(Arrays.asList("manifest", "content", "credentials"));

    private static final String RESOURCE_NOT_FOUND_ERROR_PREFIX = "Resource not found: ";

    /**
     * Returned by subscribe instead of a Data Store id when the URI does not parse, no connected
     * client is available, or the manifest cannot be read.
     */
    private static final int FAILURE_SUBSCRIPTION_ID = -1;

    /**
     * Shared by every instance of this class; a cached pool grows a thread per concurrent
     * getResource task, so a slow Data Store fetch does not hold up other requests.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    /**
     * A concurrent map, since subscribe() writes it and unsubscribe() reads it on binder threads. It
     * maps a primary subscription id to the one extra id created when no manifest exists. Entries
     * are never removed, so an id reused by Data Store would find a stale secondary id.
     */
    private Map<Integer, Integer> secondarySubscriptionIds = new ConcurrentHashMap<>();

    private Context mContext;

    /**
     * Keyed by the client id passed over binder; filled only by getDataStoreClient and emptied by
     * disconnect and destroy, so it holds at most one client per id.
     */
    private final Map<String, DataStoreClient> clientIdVsDataStoreClientMap;

    /**
     * Base directory that PackageManagerUtils.getPackageRootDirectory combines with authority and
     * package id to locate each package on disk.
     */
    private String mDataDirectory;

    private FileSystemAccessor mFileSystemAccessor;

    private final ObjectMapper mObjectMapper;

    private final MetricsManager mMetricsManager;

    /**
     * Takes the data directory from the application info, starts with an empty client map, and
     * initialises the metrics manager used for state report events.
     */
    public PackageManagerServiceImpl(Context context) {
        mContext = context;
        mDataDirectory = context.getApplicationInfo().dataDir;
        clientIdVsDataStoreClientMap = new ConcurrentHashMap<>();
        mObjectMapper = new ObjectMapper();
        mFileSystemAccessor = new FileSystemAccessor();
        mMetricsManager = new MetricsManager(context);
        mMetricsManager.init();
    }

    /**
     * Takes the data directory and client map from the caller instead of deriving them, so stored
     * packages and cached clients can be supplied from outside; unlike the other constructor it
     * does not call init on the metrics manager.
     */
    public PackageManagerServiceImpl(Context context, String dataDirectory, Map<String, DataStoreClient> dataStoreClientMap) {
        mContext = context;
        mDataDirectory = dataDirectory;
        clientIdVsDataStoreClientMap = dataStoreClientMap;
        mObjectMapper = new ObjectMapper();
        mFileSystemAccessor = new FileSystemAccessor();
        mMetricsManager = new MetricsManager(context);
    }

    /**
     * Replaces the whole map of primary to secondary subscription ids, so later subscribe and
     * unsubscribe calls use the supplied map.
     */
    protected void setSecondarySubscriptionIds(Map<Integer, Integer> testSecondarySubscriptionsIds) {
        secondarySubscriptionIds = testSecondarySubscriptionsIds;
    }

    /**
     * Only acknowledges the connection; no Data Store client is created here, that happens lazily
     * on the first call that needs one.
     */
    @Override
    public void connect(String clientId, IConnectionCallback connectionCallback) {
        try {
            connectionCallback.onConnect();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception occurred while calling onConnect callback", e);
        }
    }

    /**
     * Removing the entry before disconnecting means the next call for this client id finds no
     * cached client and connects a fresh one; an unknown id is a no-op.
     */
    @Override
    public void disconnect(String clientId) {
        DataStoreClient dataStoreClient = clientIdVsDataStoreClientMap.remove(clientId);

        if(dataStoreClient != null) {
            dataStoreClient.disconnect();
        }
    }

    /**
     * Returns to the binder caller at once; the result, success or failure, reaches the client
     * only through the callback, from a pool thread.
     */
    @Override
    public void getResource(final String authority,
                            final String packageId,
                            final String resourceUri,
                            final String clientId,
                            final IGetResourceCallback callback) {
        THREAD_POOL.submit(new Runnable() {
            @Override
            public void run() {
                // Readers of one package share its lock, so any writer holding that package's
                // write lock blocks the read until the write finishes. The package lock is kept
                // local to this task, so a concurrent task cannot swap in another package's lock.
                ReentrantReadWriteLock packageLock = PMSyncManager.getPackageLock(PackageURI.parse(authority, packageId, resourceUri));
                ReentrantReadWriteLock.ReadLock lock = packageLock.readLock();
                lock.lock();
                try {
                    getResourceImpl(clientId, authority, packageId, resourceUri, callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception occurred while IPC communication", e);
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Runs with the package read lock held by getResource. It resolves the path (falling back to
     * the manifest's default document), rejects paths that leave the package root, then delegates
     * to handleGetResourceRequest and closes the returned descriptor after the callback has
     * received it.
     */
    protected void getResourceImpl(String clientId, String authority, String packageId, String resourceUri,
                                IGetResourceCallback callback) throws RemoteException {
        Log.d(TAG, "Get resource service implementation invoked");
        String packageRootDirectory = PackageManagerUtils.getPackageRootDirectory(mDataDirectory, authority,
                packageId);

        // A blank resourceUri means the client asked for the package's default document rather
        // than a named file.
        String resourcePath = resourceUri;

        // Resolve the default document from the manifest only if resource path is blank
        if (StringUtils.isBlank(resourcePath)) {
            try {
                Manifest manifest = getManifest(authority, packageId, clientId);
                // getManifest returns null when the manifest is neither on disk nor copyable from
                // Data Store, reported here as a missing "manifest" resource.
                if (manifest == null) {
                    String resourceFullPath = PackageURI.parse(authority, packageId, "manifest").toString();
                    handleResourceNotFoundException(callback, resourceFullPath, null);
                    return;
                }
                // For a widget this yields "content"; for an APL package it is the url of the
                // presentation whose widget id equals packageId, or null if none matches.
                resourcePath = getDefaultDocumentResourcePath(manifest, packageId);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                callback.onFailure(ErrorCode.INTERNAL_ERROR.getCode(), "Internal exception occurred while trying to get the default resource path");
                return;
            }
        }

        // Reached with a blank path only when the manifest defines no default document for this
        // package.
        if (StringUtils.isBlank(resourcePath)) {
            callback.onFailure(ErrorCode.DEFAULT_DOCUMENT_NOT_DEFINED.getCode(), "Default document is not defined for package:"+packageId);
            return;
        }

        // The root and path are joined as plain strings, so the check below compares canonical
        // paths rather than trusting the joined string.
        File targetFile = new File(packageRootDirectory + resourcePath);
        boolean insidePackageRoot;
        // A path that cannot be canonicalised is treated as outside the package root, so it ends
        // in INVALID_ARGUMENT rather than being read.
        try {
            insidePackageRoot = isInsideDirectory(new File(packageRootDirectory), targetFile);
        } catch (IOException e) {
            Log.e(TAG, "Unable to resolve resource path", e);
            insidePackageRoot = false;
        }
        if (!insidePackageRoot) {
            callback.onFailure(ErrorCode.INVALID_ARGUMENT.getCode(), "Resource path is outside of the package directory");
            return;
        }
        // Stays null on every failure path, because handleGetResourceRequest returns a descriptor
        // only after a successful onSuccess call.
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            parcelFileDescriptor = handleGetResourceRequest(clientId, authority, packageId, resourcePath, callback,
                                            packageRootDirectory, targetFile, true);
        } catch (IOException e) {
            // An IOException comes from the Data Store copy write, before any callback was sent,
            // and is reported to the client as an internal error.
            Log.e(TAG, "Exception while persisting datastore data on file system", e);
            callback.onFailure(ErrorCode.INTERNAL_ERROR.getCode(), "Internal exception occurred while trying to get the resource");
        } finally {
            // The descriptor was already handed to the client inside onSuccess, so this service's
            // own copy is closed here whether or not later steps threw.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                    Log.i(TAG, "Closed parcel file descriptor after sending it over IPC.");
                } catch (IOException e) {
                    Log.e(TAG, "Error occurred while closing the parcel file descriptor.", e);
                }
            }
        }
    }


    /**
     * Looks up the state in the package namespace first and only on failure in the widget
     * namespace; the client sees a failure only when both lookups fail, and then with the second
     * lookup's error.
     */
    @Override
    public void getState(final String clientId, String packageURIStr, final IGetStateCallback getStateCallback) {
        Log.d(TAG, String.format("getState API call for clientId = %s, Package URI = %s", clientId, packageURIStr));

        PackageURI packageURI;
        // Parse failure can mean a thrown exception or a null result (a string that is not a
        // package URI); both are reported to the callback as an invalid argument.
        try {
            packageURI = PackageURI.parse(packageURIStr);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while parsing the packageURI: ", e);
            packageURI = null;
        }
        if (packageURI == null) {
            handleError(new DataStoreError(DataStoreError.ErrorCode.InvalidArgumentError,
                    String.format("Error while parsing package URI: %s", packageURIStr)), getStateCallback);
            return;
        }

        // On a connection failure getDataStoreClient has already sent the error to
        // getStateCallback, so this method just returns.
        final DataStoreClient dataStoreClient = getDataStoreClient(clientId, getStateCallback);
        if (dataStoreClient == null || !dataStoreClient.isConnected()) {
            return;
        }

        // Copied into a final local so the anonymous Data Store callbacks below can capture it.
        final PackageURI finalPackageURI = packageURI;

        // Asynchronous: getState returns before either lookup completes, and the callback runs on
        // whatever thread Data Store uses.
        dataStoreClient.get(
                "Packages",
                PackageManagerUtils.getPkgManagerNamespaceForPackage(finalPackageURI.getAuthority(),
                        finalPackageURI.getPackageId()),
                "widgetState",
                new GetResultCallback<String>() {
                    @Override
                    public void onSuccess(final String data, final int subscriptionId) {
                        handleGetStateSuccess(data, getStateCallback, finalPackageURI);
                    }

                    // The nested get reuses the same client and key, only switching to the widget
                    // namespace for the same authority and package id.
                    @Override
                    public void onFailure(final DataStoreError dataStoreError, final int subscriptionId) {
                        // Try Widget in Package Manager directory
                        dataStoreClient.get(
                                "Packages",
                                PackageManagerUtils.getPkgManagerNamespaceForWidget(finalPackageURI.getAuthority(),
                                        finalPackageURI.getPackageId()),
                                "widgetState",
                                new GetResultCallback<String>() {
                                    @Override
                                    public void onSuccess(final String data, final int subscriptionId) {
                                        handleGetStateSuccess(data, getStateCallback, finalPackageURI);
                                    }

                                    @Override
                                    public void onFailure(final DataStoreError dataStoreError, final int subscriptionId) {
                                        handleGetStateFailure(dataStoreError, packageURIStr, getStateCallback);
                                    }
                                }
                        );
                    }
                });

    }

    /**
     * Logs the Data Store message and forwards the error code and message unchanged to the state
     * callback.
     */
    private void handleGetStateFailure(DataStoreError dataStoreError, String packageURIStr, IGetStateCallback getStateCallback) {
        Log.e(TAG, String.format("Failed to retrieve %s for the package uri %s due to: %s",
                "widgetState", packageURIStr, dataStoreError.getErrorMessage()));
        handleError(dataStoreError, getStateCallback);
    }

    /**
     * If JSON parsing fails, the caller's callback gets an internal error, as Data Store reports a
     * value it cannot deserialise.
     */
    private void handleGetStateSuccess(String data, IGetStateCallback getStateCallback, PackageURI packageURI) {
        try {
            // The stored value is JSON; only its state field is sent back, wrapped in an
            // IParcelableObject.
            PackageState packageState = mObjectMapper.readValue(data, PackageState.class);
            getStateCallback.onSuccess(new IParcelableObject(packageState.getState()));
        } catch (JsonProcessingException e) {
            String errorMessage = "Error in fetching package version from Data Store for packageId: " +
                    packageURI.getPackageId();
            Log.e(TAG, errorMessage, e);
            handleError(new DataStoreError(DataStoreError.ErrorCode.DataStoreInternalError, errorMessage), getStateCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception occurred while IPC communication", e);
        }
    }

    /**
     * Returns the primary Data Store subscription id, or -1 on failure; when no manifest exists a
     * second subscription on the widget namespace is made and recorded against the primary id so
     * unsubscribe can remove both.
     */
    @Override
    public int subscribe(final String clientId, final String packageURIStr, final IStateListener iStateListener) {
        Log.d(TAG, String.format("subscribe API call for clientId = %s, Package URI = %s", clientId, packageURIStr));

        // Unlike getState, a parse exception is not caught here; only a null result is turned into
        // an invalid-argument error.
        final PackageURI packageURI = PackageURI.parse(packageURIStr);

        if (packageURI == null) {
            Log.e(TAG, "Error while parsing URI");
            handleError(new DataStoreError(DataStoreError.ErrorCode.InvalidArgumentError,
                    String.format("Error while parsing package URI %s for client id %s", packageURIStr, clientId)), iStateListener);

            // In case we receive invalid URI or some issues occur while parsing it, then we skip the subscription from being sent to Datastore
            return FAILURE_SUBSCRIPTION_ID;
        }

        // Connection errors are delivered to iStateListener by getDataStoreClient; the caller
        // still gets -1.
        final DataStoreClient dataStoreClient = getDataStoreClient(clientId, iStateListener);
        if (dataStoreClient == null || !dataStoreClient.isConnected()) {
            return FAILURE_SUBSCRIPTION_ID;
        }

        // getManifest may itself copy the manifest from Data Store, so this call can block on a
        // Data Store round trip.
        Manifest manifest;
        try {
            manifest = getManifest(packageURI.getAuthority(), packageURI.getPackageId(), clientId);
        } catch (IOException e) {
            Log.e(TAG, "Error while fetching manifest object.", e);
            try {
                iStateListener.onFailure(ErrorCode.INTERNAL_ERROR.getCode(), "Error occurred while fetching manifest object");
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Remote exception occurred while trying to send failure response", e);
            }
            return FAILURE_SUBSCRIPTION_ID;
        }

        String namespaceToSend;
        String secondaryNamespace = null;

        // If manifest object was not found then subscribe on both the package and the widget namespaces
        if(null == manifest) {
            // Without a manifest the package type is unknown, so the package namespace becomes the
            // primary subscription and the widget namespace the secondary one.
            namespaceToSend = PackageManagerUtils.getPkgManagerNamespaceForPackage(packageURI.getAuthority(), packageURI.getPackageId());
            secondaryNamespace = PackageManagerUtils.getPkgManagerNamespaceForWidget(packageURI.getAuthority(), packageURI.getPackageId());
        } else {
            // With a manifest only one namespace is watched: APL packages in the package
            // namespace, widgets in the widget namespace.
            switch (manifest.getPackageType()) {
                case APL_PACKAGE :
                    namespaceToSend = PackageManagerUtils.getPkgManagerNamespaceForPackage(packageURI.getAuthority(), packageURI.getPackageId());
                    break;
                case WIDGET :
                    namespaceToSend = PackageManagerUtils.getPkgManagerNamespaceForWidget(packageURI.getAuthority(), packageURI.getPackageId());
                    break;
                // Any other package type leaves the namespace null, which is passed to Data Store
                // as is.
                default:
                    namespaceToSend = null;
                    break;
            }
        }

        // Added, updated and removed events are all requested, matching the three cases
        // StateNotificationListener handles.
        Set<NotificationType> notificationTypes = new HashSet<>();
        notificationTypes.add(NotificationType.OBJECT_ADDED);
        notificationTypes.add(NotificationType.OBJECT_UPDATED);
        notificationTypes.add(NotificationType.OBJECT_REMOVED);

        // One listener object serves both subscriptions, so events from either namespace reach the
        // same IStateListener with the subscription id Data Store passes for that event.
        StateNotificationListener stateNotificationListener = new StateNotificationListener(iStateListener, packageURIStr, clientId);
        int subscriptionId = dataStoreClient.subscribe(
                "Packages",
                namespaceToSend,
                Collections.singletonList("widgetState"),
                stateNotificationListener,
                notificationTypes
        );

        if (secondaryNamespace != null) {
            int secondarySubscriptionId = dataStoreClient.subscribe(
                    "Packages",
                    secondaryNamespace,
                    Collections.singletonList("widgetState"),
                    stateNotificationListener,
                    notificationTypes
            );
            // Stored only when a secondary subscription was made; unsubscribe looks up the primary
            // id here to find it.
            secondarySubscriptionIds.put(subscriptionId, secondarySubscriptionId);
        }
        return subscriptionId;
    }

    /**
     * Translates Data Store change events on the "widgetState" key into the install-state
     * callbacks of one IStateListener, labelled with the URI string the client subscribed with.
     */
    class StateNotificationListener implements NotificationListener {
        private final IStateListener stateListener;
        private final String packageURIStr;
        private final String clientId;

        StateNotificationListener(
                final IStateListener stateListener,
                final String packageURIStr, final String clientId) {
            this.stateListener = stateListener;
            this.packageURIStr = packageURIStr;
            this.clientId = clientId;
        }

        /**
         * Each event value is parsed as a PackageState before dispatch. For example, an update
         * carrying state "INSTALLED" calls onInstallSuccess, while a removal calls onRemoved
         * whatever its value.
         */
        @Override
        public void onNotification(final NotificationType notificationType, final String key,
                                   final Object value, final int subscriptionId) {
            try {
                Log.d(TAG, String.format("Notification received for type %s, key %s and value %s", notificationType, key, value));

                // A null value yields a null state, which matches none of the names below, so an
                // add or update without a value sends nothing.
                String packageInstallationState = value == null ? null :
                        mObjectMapper.readValue((String) value, PackageState.class).getState();

                // States other than IN_PROGRESS, INSTALLED and FAILED fall through the if chain
                // and are dropped without a callback.
                switch (notificationType) {
                    case OBJECT_ADDED:
                    case OBJECT_UPDATED:
                        if (PackageInstallationState.IN_PROGRESS.name().equals(packageInstallationState)) {
                            stateListener.onInstallStart(packageURIStr, subscriptionId);
                        } else if (PackageInstallationState.INSTALLED.name().equals(packageInstallationState)) {
                            stateListener.onInstallSuccess(packageURIStr, subscriptionId);
                        } else if (PackageInstallationState.FAILED.name().equals(packageInstallationState)) {
                            stateListener.onInstallFailure(packageURIStr, subscriptionId);
                        }
                        break;
                    case OBJECT_REMOVED:
                        stateListener.onRemoved(packageURIStr, subscriptionId);
                        break;
                }

            } catch (RemoteException e) {
                Log.e(TAG, String.format("Remote exception while sending callback for client %s : %s", clientId, e));
            } catch (JsonProcessingException e) {
                DataStoreError dataStoreError = new DataStoreError(DataStoreError.ErrorCode.SubscriptionError, "Error while reading state data");
                handleError(dataStoreError, stateListener);
            }
        }

        /**
         * Subscription failures from Data Store go to the client's onFailure with Data Store's own
         * code and message.
         */
        @Override
        public void onFailure(final DataStoreError dataStoreError, final int subscriptionId) {
            handleError(dataStoreError, stateListener);
        }
    }

    /**
     * Only the primary unsubscribe result reaches the client; the secondary id, if any, is
     * unsubscribed alongside it with its result ignored.
     */
    @Override
    public void unsubscribe(final String clientId, final int subscriptionId, final IUnsubscribeResultCallback iUnsubscribeResultCallback) {

        // Connection errors go to iUnsubscribeResultCallback through handleError, and nothing is
        // unsubscribed.
        final DataStoreClient dataStoreClient = getDataStoreClient(clientId, iUnsubscribeResultCallback);
        if (dataStoreClient == null || !dataStoreClient.isConnected()) {
            return;
        }

        dataStoreClient.unsubscribe(subscriptionId, new UnsubscribeResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    iUnsubscribeResultCallback.onSuccess();
                } catch (RemoteException e) {
                    Log.e(TAG, String.format("Remote exception while sending callback for client %s : %s", clientId, e));
                }
            }

            @Override
            public void onFailure(DataStoreError dataStoreError) {
                handleError(dataStoreError, iUnsubscribeResultCallback);
            }
        });

        // The secondary lookup runs after the primary unsubscribe has been issued, not after it
        // has completed.
        Integer secSubId = secondarySubscriptionIds.get(subscriptionId);
        if (secSubId != null) {
            // Both callbacks are empty, so the client's outcome depends on the primary
            // subscription alone.
            dataStoreClient.unsubscribe(secSubId, new UnsubscribeResultCallback() {
                @Override
                public void onFailure(final DataStoreError e) {
                    // No impact, unsubscribe failure for secondary will not impact the subscriptions on primary Id.
                }

                @Override
                public void onSuccess() {
                    // No impact, unsubscribe success for secondary.
                }
            });
        }
    }

    /**
     * Lets the client hand over a binder token; when the client process dies its cached Data Store
     * client is disconnected and removed.
     */
    @Override
    public void registerProcessDeath(final IBinder clientDeathListener, final String clientId) {
        try {
            clientDeathListener.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.w(TAG, String.format("Binder connection is dead for clientId: %s", clientId));
                    // The client who lost the connection is gone. Clean up all the resources associated with this client.
                    disconnect(clientId);
                    // Unlinked after cleanup so this recipient is not kept registered on a binder
                    // that has already died.
                    clientDeathListener.unlinkToDeath(this, 0);
                }
            }, 0);
        } catch(RemoteException e) {
            Log.wtf(TAG, String.format("Unable to link death recipient for clientId %s", clientId), e);
        }
    }

    /**
     * Disconnects and removes every cached client; calls arriving afterwards connect fresh clients
     * through getDataStoreClient.
     */
    public void destroy() {
        // Clear all outstanding Data Store clients

        Iterator<Map.Entry<String, DataStoreClient>> iterator = clientIdVsDataStoreClientMap.entrySet().iterator();
        // Removing through the iterator is allowed on the concurrent map and leaves it empty once
        // the loop ends.
        while(iterator.hasNext()) {
            iterator.next().getValue().disconnect();
            iterator.remove();
        }
        Log.d(TAG, "Cleared all outstanding resources.");
    }

    /**
     * Resolves a cached Data Store client or connects a new one with the specified clientId, the callback is used in case a
     * Data Store connection error occurs, it is the responsibility of calling method to get the callback object.
     *
     * @param clientId The client id for which the get call is made
     * @param callback Callback object to be provided, in case of connection error.
     * @return A cached or newly created DataStoreClient object.
     */
    protected DataStoreClient getDataStoreClient(final String clientId, final Object callback) {
        final DataStoreClient cachedDataStoreClient = clientIdVsDataStoreClientMap.get(clientId);
        // A cached client that has lost its connection is not reused; a new connection is made and
        // merged over it below.
        if (cachedDataStoreClient != null && cachedDataStoreClient.isConnected()) {
            return cachedDataStoreClient;
        }

        // DataStoreClient.connect is asynchronous; the latch makes this method block its calling
        // thread until one of the two callbacks runs.
        CountDownLatch latch = new CountDownLatch(1);
        DataStoreClient.connect(mContext, new ConnectionCallback() {
            @Override
            public void onConnect(final DataStoreClient dataStoreClient) {
                Log.d(TAG, String.format("Connected to data store client for client id : %s", clientId));
                // Two first requests for one client id may both connect: a cached client that is
                // still connected is kept, and this one is disconnected instead of overwriting it.
                if (clientIdVsDataStoreClientMap.merge(clientId, dataStoreClient,
                        (cached, connected) -> cached.isConnected() ? cached : connected) != dataStoreClient) {
                    // Merge example: if the map already holds a connected client A, merge returns
                    // A, which differs from the new client B, so B is disconnected; if A was
                    // disconnected or absent, B is stored and kept.
                    dataStoreClient.disconnect();
                }
                latch.countDown();
            }

            @Override
            public void onFailure(DataStoreError dataStoreError) {
                Log.e(TAG, String.format("Connection failed for data store client for client id : %s", clientId));
                handleError(dataStoreError, callback);
                latch.countDown();
            }
        });

        // Waits through PackageManagerUtils.handleLatch; what happens if no callback ever fires is
        // decided there.
        PackageManagerUtils.handleLatch(latch, "connect");
        // Read back from the map rather than from the callback, so after a failed connect this
        // returns a previous disconnected client or null; callers therefore check both null and
        // isConnected.
        return clientIdVsDataStoreClientMap.get(clientId);
    }

    /**
     * Sends a Data Store error code and message to whichever of the three callback types is given;
     * a null callback, as passed by getManifest's Data Store fallback, returns at once.
     */
    private void handleError(DataStoreError dataStoreError, Object callback) {
        if(callback == null) {
            return;
        }

        // Dispatch is by runtime type because getDataStoreClient receives its callback as Object
        // from several callers.
        try {
            if (callback instanceof IStateListener) {
                ((IStateListener) callback).onFailure(dataStoreError.getErrorCode().getIntCode(), dataStoreError.getErrorMessage());
            } else if(callback instanceof IUnsubscribeResultCallback) {
                ((IUnsubscribeResultCallback) callback).onFailure(dataStoreError.getErrorCode().getIntCode(), dataStoreError.getErrorMessage());
            } else if(callback instanceof IGetStateCallback) {
                ((IGetStateCallback) callback).onFailure(dataStoreError.getErrorCode().getIntCode(), dataStoreError.getErrorMessage());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception while sending callback to client");
        }

    }

    /**
     *
     * Handles the getResource use case:
     * 1. Handles resource existence on file system.
     * 2. If resource is not found on datastore then sends onFailure callback
     * 3. If resource exists on datastore then, copies it to file system and loops back to handle resource fetch from file system.
     *
     * @param clientId The client id for which the data store call is made
     * @param authority The package authority
     * @param packageId The widget / package id
     * @param resourcePath The resource path for asset lookup
     * @param callback The callback object for sending response to client
     * @param packageRootDirectory Package store directory
     * @param file The target file object for copying from datastore
     * @param copyFromDataStore Whether the resource may be copied from datastore when it cannot be read from the
     *                          file system.
     * @return {@link ParcelFileDescriptor} if a resource is found else null
     * @throws RemoteException
     * @throws IOException
     */
    private ParcelFileDescriptor handleGetResourceRequest(final String clientId,
                                                          final String authority,
                                                          final String packageId,
                                                          final String resourcePath,
                                                          final IGetResourceCallback callback,
                                                          final String packageRootDirectory,
                                                          final File file,
                                                          final boolean copyFromDataStore) throws RemoteException, IOException {

        // Parsing the joined authority, package id and path yields the URI reported to the client
        // with the resource, or in the not-found message.
        PackageURI fullURI = PackageURI.parse(authority, packageId, resourcePath);
        if (fullURI == null) {
            callback.onFailure(ErrorCode.INVALID_ARGUMENT.getCode(), "Error occurred while creating package URI from provided authority, packageId and resourcePath");
            return null;
        }

        String packageURIStr = fullURI.toString();

        // A missing path and a directory both take the copy-from-Data-Store branch below.
        if (file.exists() && file.isFile()) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = getParcelFileDescriptor(file);
                Log.d(TAG, "Sending out file descriptor over IPC");
                callback.onSuccess(new IParcelableResource(packageURIStr, parcelFileDescriptor));
                return parcelFileDescriptor;
            } catch (FileNotFoundException e) {
                // The file existed but could not be opened read-only, so one copy from Data Store
                // is tried before reporting not found.
                if (copyFromDataStore) {
                    boolean copied = copyResourceFromDatastoreToFileSystem(clientId, authority, packageId, resourcePath, callback, packageRootDirectory);
                    if (copied) {
                        // Retries with copyFromDataStore false, so at most one copy is made per
                        // request and the recursion depth is bounded at two.
                        return handleGetResourceRequest(clientId, authority, packageId, resourcePath, callback, packageRootDirectory, file, false);
                    } else {
                        handleResourceNotFoundException(callback, packageURIStr, e);
                        return null;
                    }
                } else {
                    handleResourceNotFoundException(callback, packageURIStr, e);
                    return null;
                }
            }
        } else {
            // The resource does not exist on the file system
            if (copyFromDataStore) {
                // The copy only succeeds for manifest, content or credentials; any other path
                // returns false and ends in RESOURCE_NOT_FOUND.
                boolean copied = copyResourceFromDatastoreToFileSystem(clientId, authority, packageId, resourcePath, callback, packageRootDirectory);
                if (copied) {
                    return handleGetResourceRequest(clientId, authority, packageId, resourcePath, callback, packageRootDirectory, file, false);
                } else {
                    handleResourceNotFoundException(callback, packageURIStr, null);
                    return null;
                }
            } else {
                // Reached on the retry after a copy: the file written from Data Store is still not
                // a readable file.
                handleResourceNotFoundException(callback, packageURIStr, null);
                return null;
            }
        }
    }

    /**
     * Compares canonical paths so ".." segments and symbolic links are resolved first. For
     * example, base /d/pkg and target /d/pkg/../other/x canonicalise to /d/pkg and /d/other/x, and
     * the check fails.
     */
    private static boolean isInsideDirectory(File baseDirectory, File target) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Requiring the separator after the base keeps a sibling such as /d/pkg2/x from matching
        // base /d/pkg; the base directory itself also fails, since it lacks the trailing
        // separator.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(basePrefix);
    }

    /**
     * Opens read-only, so the client can read but not change the package file; throws
     * FileNotFoundException when the file cannot be opened.
     */
    protected ParcelFileDescriptor getParcelFileDescriptor(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The exception argument only changes what is logged; the client always receives
     * RESOURCE_NOT_FOUND with the "Resource not found: " prefix and the URI.
     */
    private void handleResourceNotFoundException(IGetResourceCallback callback,
                                                 String packageURIStr, FileNotFoundException e) throws RemoteException {

        final String errorMessage = RESOURCE_NOT_FOUND_ERROR_PREFIX + packageURIStr;
        if (null == e) {
            Log.e(TAG, errorMessage);
        } else {
            Log.e(TAG, errorMessage, e);
        }

        callback.onFailure(ErrorCode.RESOURCE_NOT_FOUND.getCode(), errorMessage);
        // Every not-found result, including a missing manifest, also sends a state report event
        // through DirectiveHandler with this service's metrics manager.
        sendStateReportEvent();
    }

    protected void sendStateReportEvent() {
        DirectiveHandler.sendStateReportEvent(mContext, mMetricsManager);
    }

    /**
     * Returns true only when the path is a known Data Store key and Data Store returned data that
     * was written under the package root; a failing write throws IOException to the caller.
     */
    protected boolean copyResourceFromDatastoreToFileSystem(final String clientId, final String authority, final String packageId, final String resourcePath,
                                                            final IGetResourceCallback callback, final String packageRootDirectory) throws IOException {
        // Other paths are never requested from Data Store, so they return false without a round
        // trip.
        if (WIDGET_KEYS_IN_DATASTORE.contains(resourcePath)) {
            Log.d(TAG, String.format("Trying to fetch resource from datastore for authority %s packageId %s and resource %s",
                    authority, packageId, resourcePath));
            // Blocks until Data Store answers; null covers both a failed connection and a missing
            // key.
            String data = fetchFromDataStore(clientId, authority, packageId, resourcePath, callback);
            if (data != null) {
                // Data is found in data store, persist it in file system
                new FileSystemAccessor().write(packageRootDirectory, resourcePath, data);
                Log.i(TAG, String.format("Resource saved for authority %s packageId %s and resource %s on file system",
                        authority, packageId, resourcePath));
                return true;
            } else {
                Log.i(TAG, String.format("Unable to fetch data from datastore for authority %s packageId %s and resource %s",
                        authority, packageId, resourcePath));
            }
        }
        // false means nothing was written to disk, and the caller reports the resource as not
        // found or, for the manifest, returns null.
        return false;
    }

    /**
     * Synchronous wrapper around the asynchronous Data Store get: it waits on a latch and returns
     * the fetched string, or null on any failure.
     */
    private String fetchFromDataStore(final String clientId, final String authority, final String packageId, final String resourcePath,
                                      final IGetResourceCallback callback) {
        // Resources are always read from the widget namespace, even for APL packages.
        final String pkgNamespace = PackageManagerUtils.getPkgManagerNamespaceForWidget(authority, packageId);
        // A connection failure is passed to callback through handleError; with a null callback it
        // is only logged.
        final DataStoreClient dataStoreClient = getDataStoreClient(clientId, callback);
        if (dataStoreClient == null || !dataStoreClient.isConnected()) {
            return null;
        }

        CountDownLatch latch = new CountDownLatch(1);
        // An AtomicReference carries the value from the Data Store callback thread back to the
        // waiting thread.
        final AtomicReference<String> returnData = new AtomicReference<>(null);

        GetResultCallback getResultCallback = new GetResultCallback<String>() {
            @Override
            public void onSuccess(final String data, final int subscriptionId) {
                Log.i(TAG, String.format("Resource found for authority %s packageId %s and resource %s", authority, packageId, resourcePath));
                returnData.set(data);
                latch.countDown();
            }

            @Override
            public void onFailure(DataStoreError dataStoreError, final int subscriptionId) {
                Log.e(TAG, String.format("Resource not found for authority %s packageId %s and resource %s", authority, packageId, resourcePath));
                latch.countDown();
            }
        };

        // Raw-typed callback; the value is used as a String, matching the
        // GetResultCallback<String> it was created from.
        dataStoreClient.get("Packages",
                pkgNamespace, resourcePath, getResultCallback);

        // Both onSuccess and onFailure count down, so the wait ends on either outcome.
        PackageManagerUtils.handleLatch(latch, "checkInDataStore");

        // Still null after a failure or after handleLatch returns without a success.
        return returnData.get();
    }

    /**
     * Picks the document to open when the client gave no resource path; null means no default
     * exists, which getResourceImpl reports as DEFAULT_DOCUMENT_NOT_DEFINED.
     */
    protected String getDefaultDocumentResourcePath(final Manifest manifest, final String widgetId) throws IOException {
        switch (manifest.getPackageType()) {
            case APL_PACKAGE:
                // The cast assumes a manifest of type APL_PACKAGE is a PackageManifest instance.
                PackageManifest packageManifest = (PackageManifest) manifest;
                List<Presentation> presentationList = packageManifest.getPresentationDefinitions();

                // The first presentation whose widget id equals the requested id wins; blank
                // widget ids are skipped.
                for (Presentation presentation : presentationList) {
                    String widget = presentation.getWidgetId();
                    if (!StringUtils.isBlank(widget) && widget.equals(widgetId)) {
                        return presentation.getUrl();
                    }
                }
                break;
            // A widget's default document is always "content", one of the keys that can be copied
            // from Data Store.
            case WIDGET:
                return "content";
        }
        return null;
    }

    /**
     * Reads the manifest from the package root, falling back once to a Data Store copy; returns
     * null if neither source has it, and other read errors propagate as IOException.
     */
    protected Manifest getManifest(final String authority, final String packageId, final String clientId) throws IOException {
        String packageRootDir = PackageManagerUtils.getPackageRootDirectory(mDataDirectory, authority, packageId);
        String manifestString;
        try {
            manifestString = mFileSystemAccessor.readFile(packageRootDir, "manifest");
        } catch (FileNotFoundException e) {
            // Passes a null callback, so Data Store connection errors here are logged but not sent
            // to any client.
            boolean copied = copyResourceFromDatastoreToFileSystem(clientId, authority, packageId, "manifest", null, packageRootDir);
            if (copied) {
                // Re-read from disk so the manifest is parsed from the file just written, the same
                // path as a normal read.
                manifestString = mFileSystemAccessor.readFile(packageRootDir, "manifest");
            } else {
                return null;
            }
        }
        // Parsing is left to ParsingUtils, which decides the concrete Manifest type used by the
        // package type switches above.
        return ParsingUtils.parseManifestString(manifestString);
    }
}
