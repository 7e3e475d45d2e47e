/*
 * Builds the ongoing, silent notification that Data Store shows while it does long-running
 * foreground work. getNotificationBuilder sets the fixed title, text, category and icon.
 * buildForegroundNotification then, on Android O and above, creates a low-importance channel with
 * no sound and ties the notification to it before building. The class holds only the context it
 * was given, which it uses for the builder and for the notification service.
 */
package com.amazon.alexa.datastore.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.alexa.datastore.utils.R;

/**
 * Utils class for supporting foreground notification when Data Store is doing long running background work
 */
public class ForegroundNotificationUtils {

    private static final String TAG = ForegroundNotificationUtils.class.getName();
    /**
     * Public so that callers use the same id for the foreground notification.
     */
    public static final int FG_NOTIFICATION_ID = 1099;
    // Visible only for testing
    static final String FG_NOTIFICATION_CHANNEL_ID = "com.amazon.alexa.datastore.app";
    static final String FG_NOTIFICATION_CHANNEL_NAME = "Alexa DataStore";
    static final String FG_NOTIFICATION_CONTENT = "DataStore";
    private Context mContext;


    public ForegroundNotificationUtils(Context context) {
        this.mContext = context;
    }

    // Visible only for testing
    Notification.Builder getNotificationBuilder() {
        Notification.Builder builder = new Notification.Builder(mContext);
        // Ongoing means the user cannot swipe the notification away while the work runs. Title and
        // text are the same string.
        builder.setOngoing(true)
                .setContentTitle(FG_NOTIFICATION_CONTENT)
                .setContentText(FG_NOTIFICATION_CONTENT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_alexa_fg_notification);
        return builder;
    }

    public Notification buildForegroundNotification() {
        Log.d(TAG, "Creating foreground notification");
        Notification.Builder builder = getNotificationBuilder();

        // Below O no channel is created and the builder is built as configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and above a notification channel is required for showing the foreground notification

            NotificationChannel notificationChannel = new NotificationChannel(
                    FG_NOTIFICATION_CHANNEL_ID, FG_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            // Make the notification silent
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // If the service is unavailable, the channel is skipped, but the channel id is still
            // set on the builder below.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder.setChannelId(FG_NOTIFICATION_CHANNEL_ID);
        }
        // Each call builds a new Notification and, on O and above, registers the channel again.
        return builder.build();
    }

}
