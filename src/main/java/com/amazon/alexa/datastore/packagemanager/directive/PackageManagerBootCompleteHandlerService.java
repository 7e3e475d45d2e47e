package com.amazon.alexa.datastore.packagemanager.directive;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.UserManager;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazon.alexa.datastore.notification.ForegroundNotificationUtils;

/**
 * Service to start a sync for the registered packages.
 * Runs in foreground with a notification due to OS restricting jobs to run in background from O/Oreo onwards.
 */
public class PackageManagerBootCompleteHandlerService extends IntentService {
    private static final String TAG = PackageManagerBootCompleteHandlerService.class.getName();
    private MetricsManager mMetricsManager;
    private Context mContext;

    public PackageManagerBootCompleteHandlerService() {
        super(PackageManagerBootCompleteHandlerService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Start foreground to run the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must run before any work so the O+ foreground-start deadline is met. Id 1099 is
            // also used by PackageManagerSyncService, so both share one notification slot.
            startForeground(ForegroundNotificationUtils.FG_NOTIFICATION_ID, getForegroundNotificationUtils(getApplicationContext()).buildForegroundNotification());
            Log.i(TAG, "Started foreground notification");
        }
        handleBootCompleteBroadcast(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Handle start of this component, called on boot complete.
     */
    public void handleBootCompleteBroadcast(Context context) {
        // Context and metrics are kept in fields because the unlock receiver may send the report
        // later, after this method has returned.
        mContext = context;
        mMetricsManager = getMetricManager();
        mMetricsManager.init();
        Log.d(TAG, "Inside PackageManagerBootCompleteManager constructor");

        // If the build version greater than or equal to N
        // Check if device is in boot mode
        // If device is in boot mode: set up broadcast receiver to make sure the code runs after the device unlock
        // If user is locked : set up broadcast receiver to make sure the code runs after the user unlock
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device is in boot mode
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            // Before the user unlocks, credential-protected storage is unavailable, so the report
            // is deferred to ACTION_USER_UNLOCKED instead of being sent now.
            if (!userManager.isUserUnlocked()) {
                registerUnlockReceiver();
                Log.i(TAG, "User is locked or device is in boot mode. Delaying sending report state to the cloud");
                return;
            }
        }

        sendReportStateEvent();
    }

    void sendReportStateEvent() {
        Log.d(TAG, "Sending report state");
        DirectiveManager.handleBootCompleteAndSendPackageManagerState(mContext, mMetricsManager);
    }

    // Register the broadcast receiver for the unlock intent
    void registerUnlockReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        Log.d(TAG, "Registering BroadcastReceiver for ACTION_USER_UNLOCKED intent.");
        // Registered on the stored application context, so the receiver can outlive this
        // IntentService, which may stop once onHandleIntent returns.
        mContext.registerReceiver(mDeviceUnlockReceiver, intentFilter);
    }

    void unregisterUnlockReceiver() {
        mContext.unregisterReceiver(mDeviceUnlockReceiver);
    }

    // Callback for the user unlock.
    private final BroadcastReceiver mDeviceUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received device unlock intent. Sending state report event.");
            // The report is sent first and the receiver then unregisters itself, so the report
            // goes out only once per registration.
            // Sent off the main thread: the data store connection it waits for is delivered there.
            new Thread(PackageManagerBootCompleteHandlerService.this::sendReportStateEvent).start();
            unregisterUnlockReceiver();
        }
    };

    MetricsManager getMetricManager() {
        return new MetricsManager(mContext);
    }

    ForegroundNotificationUtils getForegroundNotificationUtils(Context context) {
        return new ForegroundNotificationUtils(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
