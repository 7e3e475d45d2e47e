/*
 * Turns the asynchronous DataStoreClient callbacks into blocking calls on the "Packages" region.
 * Each operation makes a single-count CountDownLatch and issues the request. Either callback then
 * stores its outcome in a holder and counts the latch down. The latch goes to
 * PackageManagerUtils.handleLatch, and the holder is read only after that returns. All operations
 * share one lazily connected client from getDataStoreClient. Writes and removals throw IOException
 * on failure or when there is no client. Reads return null or false instead. Package state is kept
 * as JSON under PACKAGE_STATE_KEY.
 */
package com.amazon.alexa.datastore.packagemanager.storage;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.DataStoreClient;
import com.amazon.alexa.datastore.client.callback.ConnectionCallback;
import com.amazon.alexa.datastore.client.callback.ContainsResultCallback;
import com.amazon.alexa.datastore.client.callback.GetResultCallback;
import com.amazon.alexa.datastore.client.callback.PutResultCallback;
import com.amazon.alexa.datastore.client.callback.RemoveResultCallback;
import com.amazon.alexa.datastore.client.error.DataStoreError;
import com.amazon.alexa.datastore.packagemanager.dto.PackageState;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class will provide all kind of interactions between the package storage logic and data store systems.
 */
public class DataStoreAccessor {
    private static final String TAG = DataStoreAccessor.class.getName();

    private final Context mContext;

    /**
     * The cached connection. getDataStoreClient replaces it whenever it is null or reports itself
     * disconnected, so it may change between operations.
     */
    private DataStoreClient mDataStoreClient;

    /**
     * One mapper is shared by updatePackageState and getPackageState, so state written as JSON by
     * one is parsed back into PackageState by the other.
     */
    private final ObjectMapper mMapper;

    /**
     * @param context The android system context.
     */
    public DataStoreAccessor(final Context context) {
        mContext = context;
        mMapper = new ObjectMapper();
    }

    /**
     * Set a key value pair to the store.
     *
     * @param namespace Namespace to key / value pairs.
     * @param key Key of the pair.
     * @param value Value of the pair.
     *
     * @throws IOException If operation was unsuccessful.
     */
    public void putValue(final String namespace, final String key, final String value) throws IOException {
        // Count of one: whichever callback fires counts it down, releasing the wait that follows.
        CountDownLatch putValueLatch = new CountDownLatch(1);
        // Null means success. The failure callback, which may run on another thread, stores its
        // message here, and the message is rethrown as IOException once the latch is released.
        AtomicReference<String> errorMessage = new AtomicReference<>(null);
        getConnectedDataStoreClient().put("Packages", namespace, key, value, new PutResultCallback() {
            @Override
            public void onSuccess(int transactionId) {
                Log.d(TAG, String.format("Executed put operation for namespace %s, key %s. Trace id: %d",
                        namespace, key, transactionId));
                putValueLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                String message = String.format("Failed to execute put operation for namespace %s, key %s. Error: %s." +
                                " Trace id: %s",
                        namespace, key, error.getErrorMessage(), transactionId);
                Log.e(TAG, message);
                errorMessage.set(message);
                putValueLatch.countDown();
            }
        }, null);
        PackageManagerUtils.handleLatch(putValueLatch, "putValue");
        // This check runs only after handleLatch returns, so it sees whatever the callback
        // recorded.
        if (errorMessage.get() != null) {
            throw new IOException(errorMessage.get());
        }
    }

    /**
     * Update Package state for the given package id
     *
     * @param namespace @{code packageId}
     * @param state     {@link PackageState}
     */
    public void updatePackageState(final String namespace, final PackageState state) throws IOException {
        Log.i(TAG, String.format("Updating package state to %s in namespace: %s", state.getState(), namespace));
        // writeValueAsString throws JsonProcessingException, a subclass of IOException, so a
        // serialization failure leaves through the same throws clause as a failed put.
        putValue(namespace, DataStoreKeys.PACKAGE_STATE_KEY, mMapper.writeValueAsString(state));
    }

    /**
     * Remove the entry containing package state
     *
     * @param namespace packageId
     */
    public void removePackageState(final String namespace) throws IOException {
        // Same latch-and-message pattern as putValue. Only the state key is removed, so other keys
        // in the namespace are kept.
        CountDownLatch removePackageStateLatch = new CountDownLatch(1);
        AtomicReference<String> errorMessage = new AtomicReference<>(null);
        getConnectedDataStoreClient().remove("Packages", namespace, DataStoreKeys.PACKAGE_STATE_KEY, new RemoveResultCallback() {
            @Override
            public void onSuccess(int transactionId) {
                Log.d(TAG, String.format("Removed state for region: %s namespace: %s", "Packages", namespace));
                removePackageStateLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                String message = String.format("Failed to execute remove for %s key due to: %s",
                        DataStoreKeys.PACKAGE_STATE_KEY,
                        error.getErrorMessage());
                Log.w(TAG, message);
                errorMessage.set(message);
                removePackageStateLatch.countDown();
            }
        });
        PackageManagerUtils.handleLatch(removePackageStateLatch, "removePackageState");
        if (errorMessage.get() != null) {
            throw new IOException(errorMessage.get());
        }
    }

    /**
     * Returns the current value of the package state entry
     *
     * @param namespace packageId
     * @return package state
     */
    public PackageState getPackageState(final String namespace) {
        // Stays null unless a successful read also parses. The caller therefore sees null for no
        // client, a failed get, or unparseable JSON alike.
        AtomicReference<PackageState> packageState = new AtomicReference<>(null);
        CountDownLatch packageStateLatch = new CountDownLatch(1);
        Log.d(TAG, "Retrieving previous package state from data store");
        final DataStoreClient dataStoreClient = getDataStoreClient();
        // Unlike the write operations, a missing client is reported as a null result rather than
        // an exception.
        if (dataStoreClient == null) {
            return null;
        }
        dataStoreClient.get("Packages", namespace, DataStoreKeys.PACKAGE_STATE_KEY, new GetResultCallback<String>() {
            @Override
            public void onSuccess(String result, int transactionId) {
                Log.d(TAG, String.format("Package State fetched for %s", result));
                try {
                    packageState.set(mMapper.readValue(result, PackageState.class));
                } catch (JsonProcessingException e) {
                    String msg = String.format("Error in fetching package version from Data Store for packageId: %s",
                            namespace);
                    Log.e(TAG, msg, e);
                } finally {
                    // Counting down in finally releases the waiting caller even if readValue
                    // throws something other than JsonProcessingException.
                    packageStateLatch.countDown();
                }
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                Log.w(TAG, String.format("Failed to retrieve %s key due to: %s", DataStoreKeys.PACKAGE_STATE_KEY,
                        error.getErrorMessage()));
                packageStateLatch.countDown();
            }
        });
        PackageManagerUtils.handleLatch(packageStateLatch, "getPackageState");
        return packageState.get();
    }

    /**
     * Remove all keys for given namespace
     *
     * @param namespace packageId
     */
    public void removeNamespace(final String namespace) throws IOException {
        // Removes every key stored under the namespace, unlike removePackageState, which removes a
        // single key.
        CountDownLatch removeNamespaceLatch = new CountDownLatch(1);
        AtomicReference<String> errorMessage = new AtomicReference<>(null);
        getConnectedDataStoreClient().removeNamespace("Packages", namespace, new RemoveResultCallback() {
            @Override
            public void onSuccess(int transactionId) {
                Log.d(TAG, String.format("Removed state for region: %s namespace: %s", "Packages", namespace));
                removeNamespaceLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                String message = String.format("Failed to execute remove for %s key due to: %s",
                        DataStoreKeys.PACKAGE_STATE_KEY,
                        error.getErrorMessage());
                Log.w(TAG, message);
                errorMessage.set(message);
                removeNamespaceLatch.countDown();
            }
        });
        PackageManagerUtils.handleLatch(removeNamespaceLatch, "removeNamespace");
        if (errorMessage.get() != null) {
            throw new IOException(errorMessage.get());
        }
    }

    /**
     * Returns list of all the namespaces in the packages region
     *
     * @return list of packageIdentifiers, or null if the namespaces could not be fetched
     */
    public List<String> getAllNamespaces() {
        List<String> packageIdentifiers = new ArrayList<>();
        CountDownLatch getAllCallbackLatch = new CountDownLatch(1);
        // Separates "no namespaces" from "could not fetch", since packageIdentifiers is empty in
        // both cases until a success fills it.
        AtomicBoolean isSuccess = new AtomicBoolean(false);
        final DataStoreClient dataStoreClient = getDataStoreClient();
        if (dataStoreClient == null) {
            return null;
        }
        dataStoreClient.getAllNamespaces("Packages", new GetResultCallback<Object[]>() {
            @Override
            public void onSuccess(final Object[] namespaces, int transactionId) {
                for (Object namespace : namespaces) {
                    // Namespaces arrive as an Object array and are cast one by one into the result
                    // list.
                    packageIdentifiers.add((String) namespace);
                }
                isSuccess.set(true);
                getAllCallbackLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                Log.e(TAG, String.format("Unable to fetch all namespaces, Error is %s", error.getErrorMessage()));
                // A missing-data error counts as success, so the caller gets an empty list. For
                // example, a region with no namespaces returns [], while any other error code
                // returns null.
                if (error.getErrorCode().equals(DataStoreError.ErrorCode.DataNotFoundError)) {
                    String message = String.format("Data not found error for getAllNamespaces : %s",
                            error.getErrorMessage());
                    Log.d(TAG, message);
                    isSuccess.set(true);
                }
                getAllCallbackLatch.countDown();
            }
        });
        PackageManagerUtils.handleLatch(getAllCallbackLatch, "getAllNamespaces");
        // False here covers every failure except DataNotFoundError, and those failures all give
        // null.
        if (!isSuccess.get()) {
            return null;
        }
        Log.d(TAG, String.format("Fetched %s namespaces from packages region", packageIdentifiers));
        return packageIdentifiers;
    }

    /**
     * Disconnect the data store connection to this client.
     */
    public void disconnect() {
        // Disconnects only a live connection. The field is kept, so the next operation reconnects
        // through getDataStoreClient.
        if (mDataStoreClient != null && mDataStoreClient.isConnected()) {
            mDataStoreClient.disconnect();
        }
    }

    /**
     * Synchronized so that concurrent callers finding no usable client start one connect at a
     * time. It blocks until the connection callback fires, then returns the field. A later caller
     * that sees a connected client skips the connect entirely.
     */
    protected synchronized DataStoreClient getDataStoreClient() {
        if (mDataStoreClient == null || !mDataStoreClient.isConnected()) {
            final CountDownLatch latch = new CountDownLatch(1);
            DataStoreClient.connect(mContext, new ConnectionCallback() {
                @Override
                public void onConnect(DataStoreClient client) {
                    // Set from the callback, and read by the return below only after the latch has
                    // been released.
                    mDataStoreClient = client;
                    Log.d(TAG, "Connected to data store client");
                    latch.countDown();
                }

                @Override
                public void onFailure(DataStoreError error) {
                    Log.e(TAG, String.format("Connection failed for data store client. Error %s",
                            error.getErrorMessage()));
                    // On failure mDataStoreClient stays as before, so callers may get null or a
                    // disconnected client. Every operation treats null as a failed operation; a
                    // disconnected client fails the call through its callback.
                    latch.countDown();
                }
            });
            // Waits for either connection callback before reading mDataStoreClient.
            PackageManagerUtils.handleLatch(latch, "connect");
        }
        return mDataStoreClient;
    }

    /**
     * The data store client for an operation that reports failure as IOException; a failed
     * connection leaves no client, which fails the operation.
     */
    private DataStoreClient getConnectedDataStoreClient() throws IOException {
        final DataStoreClient dataStoreClient = getDataStoreClient();
        if (dataStoreClient == null) {
            throw new IOException("Data store is not connected");
        }
        return dataStoreClient;
    }

    /**
     * Gets a stored value from the data store.
     *
     * @param namespace Namespace to store key / value pairs within.
     * @param key Key of the pair.
     *
     * @return Stored value, or null if no value is found or if anything went wrong.
     */
    public String getValue(final String namespace, final String key) {
        final CountDownLatch getValueLatch = new CountDownLatch(1);
        // Collects the value from the success callback. An empty builder is mapped to null, so a
        // failed get, a missing client and an empty stored value all come back as null.
        final StringBuilder builder = new StringBuilder();

        final DataStoreClient dataStoreClient = getDataStoreClient();
        if (dataStoreClient == null) {
            return null;
        }
        dataStoreClient.get("Packages", namespace, key, new GetResultCallback<String>() {
            @Override
            public void onSuccess(String result, int transactionId) {
                builder.append(result);
                Log.d(TAG, String.format("Executed get operation for namespace %s, key %s. Trace id: %d",
                        namespace, key, transactionId));
                getValueLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                String message = String.format("Failed to execute get operation for namespace %s, key %s. Error: %s." +
                                " Trace id: %s",
                        namespace, key, error.getErrorMessage(), transactionId);
                Log.e(TAG, message);
                getValueLatch.countDown();
            }
        });
        PackageManagerUtils.handleLatch(getValueLatch, "getValue");

        // Example: a stored value "abc" is returned as "abc", while a failure leaves the builder
        // at length 0 and returns null.
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Check if the key exists for the given namespace.
     *
     * @param namespace Namespace to cehck for key.
     * @param key Key of the pair.
     *
     * @return True if the key exists, false if it does not or if the operation failed.
     */
    public boolean containsKey(final String namespace, final String key) {
        final CountDownLatch containsLatch = new CountDownLatch(1);
        // Defaults to false, so a failed contains call is reported the same way as an absent key.
        final AtomicBoolean result = new AtomicBoolean(false);

        final DataStoreClient dataStoreClient = getDataStoreClient();
        if (dataStoreClient == null) {
            // A missing client also reads as "key absent" rather than raising an error.
            return false;
        }
        dataStoreClient.contains("Packages", namespace, key, new ContainsResultCallback() {
            @Override
            public void onSuccess(boolean exists, int transactionId) {
                result.set(exists);
                Log.d(TAG, String.format("Executed contains operation for namespace %s, key %s. Trace id: %d",
                        namespace, key, transactionId));
                containsLatch.countDown();
            }

            @Override
            public void onFailure(DataStoreError error, int transactionId) {
                String message = String.format("Failed to execute contain operation for namespace %s, key %s." +
                                " Error: %s. Trace id: %s",
                        namespace, key, error.getErrorMessage(), transactionId);
                Log.e(TAG, message);
                containsLatch.countDown();
            }
        });

        PackageManagerUtils.handleLatch(containsLatch, "containsKey");

        // Holds the exists flag from onSuccess, or the false default if onFailure fired instead.
        return result.get();
    }

}
