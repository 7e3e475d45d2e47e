package com.amazon.alexa.datastore.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.alexa.datastore.modules.DataRefreshBroadcastReciever;

/**
 * Module commands Broadcast receiver
 */
public class ModuleBroadcastReciever extends BroadcastReceiver {
    /**tag for logging*/
    private static final String TAG = "ModuleBroadcastReciever";
    /** DataStore module payload intent actions.*/
    private static final String DATA_REFRESH_MODULE_ACTION = "com.amazon.alexa.datastore.datarefresh";


    /**
     * This method will check the validity the payload and delegate the request to the corresponding module receiver
     * @param context of the receiver
     * @param intent payload
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"ModuleBroadcastReciever broadcast onRecieve called");
        // A broadcast with no extras is dropped before the action is read, so even a matching
        // action is ignored without a payload.
        if(intent == null || intent.getExtras() == null){
            Log.i(TAG,"ExecuteModuleCommands Payload not found..., so returning as nothing to do");
            return;
        }
        String intentAction = intent.getAction();

            // Only the data refresh action is routed; any other action, including a null one, is
            // logged and ignored.
            if(DATA_REFRESH_MODULE_ACTION.equals(intentAction)){
                Log.d(TAG, "DataRefreshBroadcastReceiver being called to handle the command");
                getDataRefreshBroadcastReciever().onReceive(context,intent);
            }else{
                Log.d(TAG,"No valid module broadcast receiver available for action");
            }

    }

    /**
     * Returns a fresh receiver on every broadcast, so no state is kept between deliveries; this
     * method is a seam for substituting the receiver.
     */
    DataRefreshBroadcastReciever getDataRefreshBroadcastReciever() {
        return new DataRefreshBroadcastReciever();
    }

}
