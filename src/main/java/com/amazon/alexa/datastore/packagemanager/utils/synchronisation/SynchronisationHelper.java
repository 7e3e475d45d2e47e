/*
 * Runs directory changes on a package's files while holding that package's write lock from
 * PMSyncManager, so two writes on the same package cannot overlap. A replace moves the old tree
 * into a numbered to-be-deleted directory, then a timer deletes that directory a second later on
 * its own thread, outside the lock. A remove deletes the directory directly, under the lock.
 */
package com.amazon.alexa.datastore.packagemanager.utils.synchronisation;

import android.util.Log;

import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * Synchronisation helper class for synchronising the operations on a specific package
 *
 */
public class SynchronisationHelper {

    private static final String TAG = SynchronisationHelper.class.getName();

    /**
     * Delay in milliseconds before DeleteDirectoryTask removes the old tree.
     */
    private static final long DELETE_DELAY = 1000L;

    private FileSystemAccessor mFileSystemAccessor;

    public SynchronisationHelper(final FileSystemAccessor fileSystemAccessor) {
        mFileSystemAccessor = fileSystemAccessor;
    }

    /**
     * Returns true or throws: a false result from replaceDirectory becomes an IOException, which
     * is thrown only after the lock has been released.
     */
    public boolean synchronisedReplaceDirectory(String newSourceDir, String targetDirectory, PackageURI packageURI) throws IOException {
        // Local to this call, so a concurrent call cannot swap in another package's lock.
        ReentrantReadWriteLock.WriteLock writeLock = PMSyncManager.getPackageLock(packageURI).writeLock();
        boolean ret = false;

        try {
            writeLock.lock();
            Log.d(TAG, "Acquired write lock for package: " +
                    packageURI.getAuthority() + "_" +  packageURI.getPackageId());
            // Each replace of the same package gets the next numbered name beside targetDirectory,
            // such as to_be_deleted1 and then to_be_deleted2.
            String toBeDeletedDir = PMSyncManager.getToBeDeletedDirectory(targetDirectory, packageURI);
            ret = mFileSystemAccessor.replaceDirectory(newSourceDir, targetDirectory, toBeDeletedDir);

            try {
                // Schedule deletion of the to-be-deleted directory
                // Local to this call, so the task is scheduled on, and cancels, its own timer.
                final Timer timer = new Timer();
                final File toBeDeleted = new File(toBeDeletedDir);
                Log.d(TAG, "Started task of deleting temp directory: " + toBeDeletedDir);
                // Scheduled even when replaceDirectory returned false; if nothing was moved there,
                // the task only logs that the path is not a directory.
                timer.schedule(new DeleteDirectoryTask(mFileSystemAccessor, toBeDeleted, timer), DELETE_DELAY);
            } catch(Exception e) {
                Log.e(TAG, "Unable to delete temporary directory: ", e);
            }
        } finally {
            // Released on every path, including when replaceDirectory throws and the exception
            // passes to the caller.
            writeLock.unlock();
            Log.d(TAG, "Released write lock for package: " +
                    packageURI.getAuthority() + "_" +  packageURI.getPackageId());
        }

        if(!ret) {
            throw new IOException("Error occurred while replacing the directories.");
        }

        Log.i(TAG, String.format("Successfully renamed %s to root directory.", newSourceDir));

        return ret;
    }

    public void synchronisedRemoveDirectory(final String directory, PackageURI packageURI) throws IOException {
        ReentrantReadWriteLock.WriteLock writeLock = PMSyncManager.getPackageLock(packageURI).writeLock();

        try {
            writeLock.lock();
            Log.d(TAG, "Acquired write lock for package: " +
                    packageURI.getAuthority() + "_" +  packageURI.getPackageId());
            mFileSystemAccessor.removeDirectory(directory);
        } catch (IOException e) {
            Log.e(TAG, "Some exception occurred while removing the directory on the path: " +
                    directory, e);
            // The original exception is kept as the cause of the one thrown.
            throw new IOException(e);
        } finally {
            writeLock.unlock();
            Log.d(TAG, "Released write lock for package: " +
                    packageURI.getAuthority() + "_" +  packageURI.getPackageId());
        }
    }

}
