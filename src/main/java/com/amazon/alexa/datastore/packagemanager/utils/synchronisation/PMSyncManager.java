/*
 * A static registry that keeps work on one package in order, keyed by authority_packageId. It
 * hands out one fair read-write lock per package and numbered directory names: a per-package
 * counter for the to-be-deleted directories and one process-wide counter for temp directories.
 * Nothing here removes map entries, so a key keeps its lock and counter for the life of the
 * process.
 */
package com.amazon.alexa.datastore.packagemanager.utils.synchronisation;

import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.utils.PackageManagerConstants;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * Sync Manager to Maintain Locks on packages required for synchronisation purpose. 
 *
 */
public class PMSyncManager {

    private static final String TAG = PMSyncManager.class.getName();

    private static final String TEMP = "_TEMP_";

    private static final String ROOT_PACKAGES_DIRECTORY =
            "filestore/packages";

    /**
     * Shared by every package, so each temp directory name in this process gets its own number,
     * starting at 1.
     */
    private static final AtomicInteger tempDirectoryCounter =
            new AtomicInteger(1);

    private static final Map<String, AtomicInteger> toBeDeletedDirectoryMap =
            new ConcurrentHashMap<String, AtomicInteger>();

    private static final Map<String, ReentrantReadWriteLock> packageLocksMap =
            new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    /**
     * Returns a sibling of rootDir, since rootDir is the tree being replaced: File drops the
     * trailing separator, so for rootDir files/filestore/packages/auth/pkg/ the first call gives
     * files/filestore/packages/auth/to_be_deleted1/ and the next gives to_be_deleted2/.
     */
    public static String getToBeDeletedDirectory(String rootDir, PackageURI packageUri) {
        String packageName = getPackageName(packageUri);
        AtomicInteger toBeDeletedCounter = toBeDeletedDirectoryMap.get(packageName);
        final String TO_BE_DELETED = "to_be_deleted";

        if (toBeDeletedCounter == null) {
            toBeDeletedCounter = new AtomicInteger(1);
            // use the counter already registered by a concurrent caller, if any
            AtomicInteger existingCounter = toBeDeletedDirectoryMap.putIfAbsent(packageName, toBeDeletedCounter);
            if (existingCounter != null) {
                toBeDeletedCounter = existingCounter;
            }
        }
        File toBeDeletedFile = new File(rootDir);
        String dir = toBeDeletedFile.getParent();
        return dir + File.separator + TO_BE_DELETED + toBeDeletedCounter.getAndIncrement() + File.separator;
    }

    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting writer is not starved by a
     * stream of readers.
     */
    public static ReentrantReadWriteLock getPackageLock(PackageURI packageUri) {
        String packageName = getPackageName(packageUri);
        ReentrantReadWriteLock packageLock = packageLocksMap.get(packageName);
        if (packageLock == null) {
            packageLock = new ReentrantReadWriteLock(true);
            // use the lock already registered by a concurrent caller, if any
            ReentrantReadWriteLock existingLock = packageLocksMap.putIfAbsent(packageName, packageLock);
            if (existingLock != null) {
                packageLock = existingLock;
            }
        }
        return packageLock;
    }

    /**
     * For filesDir /data/files, authority auth, packageId pkg and the counter at 3, this gives
     * /data/files/filestore/packages/auth/pkg_TEMP_3/, a sibling of the package root.
     */
    public static String getPackageTempDirectory(final String filesDir, PackageURI packageUri) {
        return filesDir +
                File.separator +
                ROOT_PACKAGES_DIRECTORY +
                File.separator +
                packageUri.getAuthority() +
                File.separator +
                packageUri.getPackageId() +
                TEMP +
                tempDirectoryCounter.getAndIncrement() + File.separator;
    }

    /**
     * The key for both the lock map and the to-be-deleted counter, for example auth_pkg.
     */
    private static String getPackageName(PackageURI packageUri) {
        return packageUri.getAuthority() + PackageManagerConstants.NAMESPACE_SEPARATOR + packageUri.getPackageId();
    }
}
