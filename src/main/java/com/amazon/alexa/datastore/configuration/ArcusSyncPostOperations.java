/*
 * Runs the wrapper's post-sync operations on an AsyncTask background thread, so the thread that
 * starts the task is not blocked by them.
 */
package com.amazon.alexa.datastore.configuration;

import android.os.AsyncTask;
import android.util.Log;

public class ArcusSyncPostOperations extends AsyncTask<Void, Void, Void> {
  private static final String TAG = ArcusSyncPostOperations.class.getName();
  private ArcusServiceWrapper mArcusServiceWrapper;

  public ArcusSyncPostOperations(ArcusServiceWrapper arcusServiceWrapper) {
    mArcusServiceWrapper = arcusServiceWrapper;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Log.d(TAG, "Executing post arcus sync operation on a new thread");
    // The wrapper passed to the constructor is used as is; a null one would throw here, on the
    // worker thread.
    mArcusServiceWrapper.postArcusSyncOperations();
    return null;
  }
}
