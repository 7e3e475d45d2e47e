/*
 * A one-shot timer task that removes the directory a package replace left behind.
 * SynchronisationHelper schedules it on a new Timer, and the task cancels that Timer once it has
 * run, so the Timer's thread ends.
 */
package com.amazon.alexa.datastore.packagemanager.utils.synchronisation;

import android.util.Log;

import com.amazon.alexa.datastore.packagemanager.storage.FileSystemAccessor;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * TimerTask for removing temporary files
 *
 */
public class DeleteDirectoryTask extends TimerTask {

    private File toBeDeleted;

    private FileSystemAccessor mFileSystemAccessor;

    /**
     * The Timer this task runs on; run cancels it whether the deletion succeeded or failed with an
     * IOException.
     */
    private Timer timer;

    private static final String TAG = SynchronisationHelper.class.getName();

    DeleteDirectoryTask(final FileSystemAccessor fileSystemAccessor, final File file, final Timer timer) {
        toBeDeleted = file;
        mFileSystemAccessor = fileSystemAccessor;
        this.timer = timer;
    }

    @Override
    public void run() {
        String errorMessage = "Some exception occurred in deleting the directory: ";

        try {
            // A missing path or a plain file is only logged, so a replace that never filled this
            // directory does no harm here.
            if(toBeDeleted.exists() && toBeDeleted.isDirectory()){
                mFileSystemAccessor.removeDirectory(toBeDeleted.getAbsolutePath());

                Log.d(TAG, "Successfully deleted temp directory: "+ toBeDeleted.getAbsolutePath());
            } else {
                Log.d(TAG, "Provided invalid storage path to be deleted: " + toBeDeleted.getAbsolutePath());
            }
        }catch(IOException e){
            Log.e(TAG, errorMessage, e);
        }

        // Reached after a success and after a caught IOException alike.
        timer.cancel();
    }
}
