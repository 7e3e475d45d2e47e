/*
 * Runs one DataStoreExtensionTask on AsyncTask's background thread: doInBackground calls
 * runExtensionTask once and returns null, since the task takes no parameters and reports no
 * progress or result.
 */
package com.amazon.alexa.datastore.apl.extension;

import android.os.AsyncTask;

public class DataStoreExtensionAsyncTask extends AsyncTask<Void, Void, Void> {

    private final DataStoreExtensionTask mDataStoreExtensionTask;
    public DataStoreExtensionAsyncTask(DataStoreExtensionTask dataStoreExtensionTask) {
        this.mDataStoreExtensionTask = dataStoreExtensionTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getDataStoreExtensionTask().runExtensionTask();
        return null;
    }

    DataStoreExtensionTask getDataStoreExtensionTask() {
        return mDataStoreExtensionTask;
    }
}
