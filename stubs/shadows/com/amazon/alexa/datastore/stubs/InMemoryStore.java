/*
 * Stands in for the store of the native library amzn_sarasds_wrapper, which is not part of this
 * build: regions of namespaces of typed values with an optional time to live, subscriptions to keys
 * and listeners for expired data, kept in memory. The shadows of the classes with native methods
 * share it.
 */
package com.amazon.alexa.datastore.stubs;

import android.os.SystemClock;

import com.amazon.alexa.datastore.callback.DataExpiryListener;
import com.amazon.alexa.datastore.callback.DataNotificationListener;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.service.client.IPCDataStoreError.ErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The data of one data folder. Every native entry point gets the app's data folder and reaches the
 * same store through {@link #open}, so what a directive or an extension command writes is what the
 * binder API reads. A failed call throws {@link Failure} with the native error code.
 */
public final class InMemoryStore {
    /** Notification type codes, as the native layer sends them. */
    public static final int EXPIRED = 0;
    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int UPDATED = 4;
    public static final int CURRENT_VALUE = 8;

    private static final Map<String, InMemoryStore> STORES = new HashMap<>();

    private final Map<String, Map<String, Map<String, Entry>>> mRegions = new LinkedHashMap<>();
    private final Map<String, Subscription> mSubscriptions = new LinkedHashMap<>();
    private final Map<String, Map<String, DataExpiryListener>> mExpiryListeners = new HashMap<>();
    /** Data refresh policies as JSON text, by "region/namespace" of the namespace that they refresh. */
    public final Map<String, String> refreshPolicies = new LinkedHashMap<>();
    private KeyProvider mKeyProvider;
    private int mLastSubscriptionId;

    /**
     * A failed call: the native error code and a message.
     */
    public static final class Failure extends Exception {
        public final int code;

        public Failure(final ErrorCode code, final String message) {
            super(message);
            this.code = code.getIntCode();
        }
    }

    private static final class Entry {
        final Object mValue;
        /** Elapsed realtime in ms after which the entry is expired; 0 for no expiry. */
        final long mExpiresAt;
        boolean mExpiryReported;

        Entry(final Object value, final long expiresAt) {
            mValue = value;
            mExpiresAt = expiresAt;
        }
    }

    private static final class Subscription {
        final String mClientId;
        final String mRegion;
        final String mNamespace;
        final String mKey;
        final int mType;
        final DataNotificationListener mListener;

        Subscription(String clientId, String region, String namespace, String key, int type,
                     DataNotificationListener listener) {
            mClientId = clientId;
            mRegion = region;
            mNamespace = namespace;
            mKey = key;
            mType = type;
            mListener = listener;
        }
    }

    /**
     * Returns the store kept in the given data folder; the key provider is the one that opens its
     * regions from now on.
     */
    public static synchronized InMemoryStore open(final String folder, final KeyProvider keyProvider)
            throws Failure {
        final File dir = folder == null ? null : new File(folder);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            throw new Failure(ErrorCode.IOError, "Data folder can't be used: " + folder);
        }
        InMemoryStore store = STORES.get(dir.getAbsolutePath());
        if (store == null) {
            store = new InMemoryStore();
            STORES.put(dir.getAbsolutePath(), store);
        }
        synchronized (store) {
            if (keyProvider != null) {
                store.mKeyProvider = keyProvider;
            }
        }
        return store;
    }

    public synchronized void createNamespace(String region, String namespace) throws Failure {
        namespace(region, namespace, true);
    }

    /**
     * Stores a value; the region and namespace are created when missing. A positive ttl makes the
     * entry expire that many seconds later.
     */
    public synchronized void put(String region, String namespace, String key, Object value, int ttlSeconds)
            throws Failure {
        final Map<String, Entry> entries = namespace(region, namespace, true);
        final boolean existed = isLive(entries.get(key));
        final long expiresAt = ttlSeconds > 0 ? SystemClock.elapsedRealtime() + ttlSeconds * 1000L : 0;
        entries.put(key, new Entry(value, expiresAt));
        notify(existed ? UPDATED : ADDED, region, namespace, key, value);
    }

    public synchronized Object get(String region, String namespace, String key) throws Failure {
        final Entry entry = namespace(region, namespace, false).get(key);
        if (!isLive(entry)) {
            throw new Failure(ErrorCode.DataNotFoundError, "Key not found: " + key);
        }
        return entry.mValue;
    }

    /** The key's value, or null when it holds none. */
    public synchronized Object find(String region, String namespace, String key) {
        try {
            return get(region, namespace, key);
        } catch (Failure noValue) {
            return null;
        }
    }

    public synchronized boolean hasNamespace(String region, String namespace) {
        return mRegions.containsKey(region) && mRegions.get(region).containsKey(namespace);
    }

    public synchronized boolean contains(String region, String namespace, String key) throws Failure {
        if (!mRegions.containsKey(region)) {
            return false;
        }
        final Map<String, Entry> entries = region(region, false).get(namespace);
        return entries != null && isLive(entries.get(key));
    }

    /**
     * Returns each live entry of a namespace as {key, value}.
     */
    public synchronized Object[] getAll(String region, String namespace) throws Failure {
        final List<Object[]> all = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : namespace(region, namespace, false).entrySet()) {
            if (isLive(entry.getValue())) {
                all.add(new Object[] {entry.getKey(), entry.getValue().mValue});
            }
        }
        return all.toArray();
    }

    public synchronized Object[] getAllNamespaces(String region) throws Failure {
        return region(region, false).keySet().toArray();
    }

    public synchronized void remove(String region, String namespace, String key) throws Failure {
        final Map<String, Entry> entries = namespace(region, namespace, false);
        if (!isLive(entries.get(key))) {
            throw new Failure(ErrorCode.DataNotFoundError, "Key not found: " + key);
        }
        entries.remove(key);
        notify(REMOVED, region, namespace, key, null);
    }

    public synchronized void removeNamespace(String region, String namespace) throws Failure {
        final Map<String, Entry> entries = region(region, false).remove(namespace);
        if (entries == null) {
            throw new Failure(ErrorCode.DataNotFoundError, "Namespace not found: " + namespace);
        }
        notifyRemoved(region, namespace, entries);
    }

    public synchronized void removeRegion(String region) throws Failure {
        final Map<String, Map<String, Entry>> namespaces = region(region, false);
        mRegions.remove(region);
        for (Map.Entry<String, Map<String, Entry>> namespace : namespaces.entrySet()) {
            notifyRemoved(region, namespace.getKey(), namespace.getValue());
        }
    }

    /**
     * Removes at most limit expired entries of a namespace and returns each as {namespace, key}.
     */
    public synchronized Object[] deleteExpired(String region, String namespace, int limit) throws Failure {
        final List<Object[]> deleted = new ArrayList<>();
        final Iterator<Map.Entry<String, Entry>> it = namespace(region, namespace, false).entrySet().iterator();
        while (it.hasNext() && deleted.size() < limit) {
            final Map.Entry<String, Entry> entry = it.next();
            if (!isLive(entry.getValue())) {
                it.remove();
                deleted.add(new Object[] {namespace, entry.getKey()});
            }
        }
        return deleted.toArray();
    }

    /**
     * Opens a region for a client; expired entries of the region are reported to its listener.
     */
    public synchronized void connect(String clientId, String region, DataExpiryListener listener) throws Failure {
        if (listener != null) {
            mExpiryListeners.computeIfAbsent(region, r -> new LinkedHashMap<>()).put(clientId, listener);
        }
        try {
            region(region, true);
        } catch (Failure failure) {
            disconnect(clientId, region);
            throw failure;
        }
    }

    public synchronized void disconnect(String clientId, String region) {
        final Map<String, DataExpiryListener> listeners = mExpiryListeners.get(region);
        if (listeners != null) {
            listeners.remove(clientId);
        }
    }

    /**
     * Subscribes a listener to one notification type of a key and returns the new subscription id.
     * A CURRENT_VALUE subscriber is sent the key's value once, when the key holds one.
     */
    public synchronized String subscribe(String clientId, String region, String namespace, String key, int type,
                                         DataNotificationListener listener) throws Failure {
        if (type != EXPIRED && type != ADDED && type != REMOVED && type != UPDATED && type != CURRENT_VALUE) {
            throw new Failure(ErrorCode.InvalidNotificationError, "Invalid notification type: " + type);
        }
        final String subscriptionId = String.valueOf(++mLastSubscriptionId);
        mSubscriptions.put(subscriptionId, new Subscription(clientId, region, namespace, key, type, listener));
        final Object value = type == CURRENT_VALUE ? find(region, namespace, key) : null;
        if (value != null) {
            listener.onNotification(CURRENT_VALUE, region, namespace, key, value);
        }
        return subscriptionId;
    }

    public synchronized boolean unsubscribe(String subscriptionId) {
        return mSubscriptions.remove(subscriptionId) != null;
    }

    /**
     * Drops every subscription of a client and tells whether there was any.
     */
    public synchronized boolean removeSubscriptions(String clientId) {
        return mSubscriptions.values().removeIf(s -> Objects.equals(s.mClientId, clientId));
    }

    /**
     * Returns an open region. A region is opened with the key that the key provider gives for it;
     * without a key it can't be opened.
     */
    private Map<String, Map<String, Entry>> region(String region, boolean create) throws Failure {
        Map<String, Map<String, Entry>> namespaces = mRegions.get(region);
        if (namespaces == null) {
            if (!create) {
                throw new Failure(ErrorCode.DataNotFoundError, "Region not found: " + region);
            }
            final byte[] key = mKeyProvider == null ? null : mKeyProvider.getKeyForRegion(region);
            if (key == null || key.length == 0) {
                throw new Failure(ErrorCode.EncryptionError, "No key to open region: " + region);
            }
            namespaces = new LinkedHashMap<>();
            mRegions.put(region, namespaces);
        }
        reportExpired(region, namespaces);
        return namespaces;
    }

    private Map<String, Entry> namespace(String region, String namespace, boolean create) throws Failure {
        final Map<String, Map<String, Entry>> namespaces = region(region, create);
        Map<String, Entry> entries = namespaces.get(namespace);
        if (entries == null) {
            if (!create) {
                throw new Failure(ErrorCode.DataNotFoundError, "Namespace not found: " + namespace);
            }
            entries = new LinkedHashMap<>();
            namespaces.put(namespace, entries);
        }
        return entries;
    }

    private static boolean isLive(Entry entry) {
        return entry != null && (entry.mExpiresAt == 0 || entry.mExpiresAt > SystemClock.elapsedRealtime());
    }

    /**
     * Reports entries that expired since the last look to the region's expiry listeners, and to the
     * subscribers of their keys. They stay until deleteExpired removes them.
     */
    private void reportExpired(String region, Map<String, Map<String, Entry>> namespaces) {
        final List<Object[]> expired = new ArrayList<>();
        for (Map.Entry<String, Map<String, Entry>> namespace : namespaces.entrySet()) {
            for (Map.Entry<String, Entry> entry : namespace.getValue().entrySet()) {
                if (!entry.getValue().mExpiryReported && !isLive(entry.getValue())) {
                    entry.getValue().mExpiryReported = true;
                    expired.add(new Object[] {namespace.getKey(), entry.getKey(), entry.getValue().mValue});
                }
            }
        }
        if (expired.isEmpty()) {
            return;
        }
        final List<Object> items = new ArrayList<>();
        for (Object[] item : expired) {
            items.add(new Object[] {item[0], item[1]});
            notify(EXPIRED, region, (String) item[0], (String) item[1], item[2]);
        }
        final Map<String, DataExpiryListener> listeners = mExpiryListeners.get(region);
        if (listeners != null) {
            for (DataExpiryListener listener : new ArrayList<>(listeners.values())) {
                listener.onDataExpired(items.toArray());
            }
        }
    }

    private void notifyRemoved(String region, String namespace, Map<String, Entry> entries) {
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (isLive(entry.getValue())) {
                notify(REMOVED, region, namespace, entry.getKey(), null);
            }
        }
    }

    private void notify(int type, String region, String namespace, String key, Object value) {
        for (Subscription s : new ArrayList<>(mSubscriptions.values())) {
            if (s.mType == type && Objects.equals(s.mRegion, region)
                    && Objects.equals(s.mNamespace, namespace) && Objects.equals(s.mKey, key)) {
                s.mListener.onNotification(type, region, namespace, key, value);
            }
        }
    }

    /**
     * A JSON string, boolean or number, as a directive or an extension command gives it, is stored
     * as a String, Boolean or Integer; a number that is no Integer is refused.
     */
    static Object value(JsonElement value) throws Failure {
        if (value == null || !value.isJsonPrimitive()) {
            throw new Failure(ErrorCode.InputError, "Invalid value: " + value);
        }
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            try {
                return primitive.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException notAnInteger) {
                throw new Failure(ErrorCode.InputError, "Invalid value: " + value);
            }
        }
        return primitive.isBoolean() ? primitive.getAsBoolean() : primitive.getAsString();
    }
}
