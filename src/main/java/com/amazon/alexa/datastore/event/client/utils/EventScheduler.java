package com.amazon.alexa.datastore.event.client.utils;

import amazon.speech.simclient.event.EventMetadata;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.amazon.alexa.datastore.event.client.interfaces.IEvent;
import com.amazon.alexa.datastore.event.client.interfaces.IEventHeader;
import com.amazon.alexa.datastore.event.client.interfaces.IEventPayload;

/**
 * This class will attempt to schedule the event by forwarding it
 * onto EventService via {@link com.amazon.alexa.datastore.event.client.utils.EventJobService}.
 */
public class EventScheduler {
    private static final String TAG = EventScheduler.class.getSimpleName();

    private final JobScheduler mJobScheduler;
    private final Context mContext;

    public EventScheduler(JobScheduler jobScheduler, Context context) {
        mJobScheduler = jobScheduler;
        mContext = context;
        Log.d(TAG, "inside EventScheduler constructor");
    }

    /**
     * Schedule this event to be sent to the Alexa cloud
     * @param event The event to send.
     */
    public void scheduleEvent(IEvent event) {
        Log.d(TAG, "scheduleEvent: " + event);
        IEventPayload iEventPayload = event.getPayload();
        IEventHeader iEventHeader = event.getHeader();
        // A null header is logged and dropped; a null payload is allowed and sent as null.
        if (iEventHeader != null) {
            EventMetadata eventMetadata = new EventMetadata(iEventHeader.getMessageId(), iEventHeader.getNamespace(), iEventHeader.getName());
            String payload = null;
            if (iEventPayload != null) {
                payload = iEventPayload.getPayload();
            }
            scheduleEvent(eventMetadata, payload);
        } else {
            Log.e(TAG, "Event contains null header. Thus, not sending this event.");
        }
    }

    /**
     * Schedule this event to be sent to the Alexa cloud
     * @param metadata The metadata associated with this event.
     * @param payload  The payload of this event.
     */
    public void scheduleEvent(EventMetadata metadata, String payload) {
        JobInfo jobInfo = buildJobInfo(metadata, payload);

        Log.d(TAG, String.format("%d - Scheduling %s Event %s", jobInfo.getId(), metadata.mNamespace, payload));

        // The job ID comes from the event's name, namespace and ID, so scheduling an identical
        // event again replaces the pending job instead of adding a second one.
        mJobScheduler.schedule(jobInfo);
    }

    /**
     * @return JobInfo
     */
    JobInfo buildJobInfo(EventMetadata metadata, String payload) {
        int id = EventUtils.buildJobID(metadata);
        PersistableBundle extras = getExtras(metadata, payload);

        ComponentName service = new ComponentName(mContext, EventJobService.class);
        // The job is persisted across reboots and runs only while charging and with some network
        // connection, so events can wait a long time before they are sent.
        return new JobInfo.Builder(id, service)
                .setExtras(extras)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(true)
                .build();
    }

    /**
     * @return PersistableBundle
     */
    PersistableBundle getExtras(EventMetadata metadata, String payload) {
        return EventUtils.buildExtras(metadata, payload);
    }
}
