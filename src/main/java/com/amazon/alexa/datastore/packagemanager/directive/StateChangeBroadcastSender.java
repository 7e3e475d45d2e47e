package com.amazon.alexa.datastore.packagemanager.directive;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.alexa.datastore.packagemanager.dto.PackageInstallationState;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;

import java.util.Collections;
import java.util.List;

/**
 * Sends a broadcast with the new package state, any other process that needs this information
 * can get this broadcasted state and act on it.
 */

public class StateChangeBroadcastSender {
    private static final String TAG = StateChangeBroadcastSender.class.getName();

    /**
     * Action.
     */
    public static final String PACKAGE_STATE_CHANGED_BROADCAST = "com.amazon.alexa.datastore.PACKAGE_STATE_CHANGED";

    /**
     * Intent extras
     */
    protected static final String PACKAGE_URI = "PACKAGE_URI";
    protected static final String STATE = "STATE";

    /**
     * Permission to use while sending the broadcast
     */
    public static final String PACKAGE_STATE_CHANGE_PERMISSION = "com.amazon.alexa.datastore.permission.PACKAGE_STATE_CHANGE";

    private final Context mContext;

    /*
     * Constructor for the class
     * @param context the context of the application
     */
    public StateChangeBroadcastSender(Context context){
        mContext = context;
    }

    /*
     * Send broadcast
     * @param packageUri of the package whose state has changed
     * @param state of the package to be broadcasted
     */
    public void sendBroadcast(PackageURI packageUri, PackageInstallationState state) {
        // One intent object is reused; its component is reset for each receiver, so each send is
        // explicit to that single receiver.
        Intent intent = new Intent(PACKAGE_STATE_CHANGED_BROADCAST);
        intent.putExtra(PACKAGE_URI, packageUri.toString());
        intent.putExtra(STATE, state.name());
        List<ResolveInfo> broadcastReceivers = getResolveInfos(intent);
        for(ResolveInfo info : broadcastReceivers) {
            // Entries without activityInfo cannot be addressed by component and are skipped.
            if(info != null && info.activityInfo != null) {
                String packageName = info.activityInfo.packageName;
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                // Receivers must hold PACKAGE_STATE_CHANGE_PERMISSION to get the broadcast.
                // Explicit targeting lets it reach manifest-declared receivers.
                mContext.sendBroadcast(intent, PACKAGE_STATE_CHANGE_PERMISSION);
                Log.i(TAG, String.format("Sent PACKAGE_STATE_CHANGED broadcast to %s. [PackageUrl: %s State: %s]",
                        packageName, packageUri, state));
            } else {
                Log.w(TAG, "Info or activityInfo is null");
            }
        }
    }

    /**
     * Fetches the list of broadcast receivers for the intent
     */
    protected List<ResolveInfo> getResolveInfos(Intent intent) {
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        // A null result is normalised to an empty list, so the loop simply sends nothing.
        if(broadcastReceivers == null) {
            broadcastReceivers = Collections.emptyList();
        }
        return broadcastReceivers;
    }
}
