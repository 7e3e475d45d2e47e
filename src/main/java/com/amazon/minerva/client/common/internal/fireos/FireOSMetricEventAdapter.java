/*
 * Builds a metric event by forwarding each added value to a wrapped platform MetricEvent made from
 * a program id, schema type and version. Predefined values from the common enum are mapped onto
 * the platform enum constant of the same name; any other constant is logged and dropped. The
 * wrapped event is package-visible so FireOSAmazonMinervaAdapter can read it when recording.
 */
package com.amazon.minerva.client.common.internal.fireos;

import android.util.Log;

import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.common.api.Predefined;
import com.amazon.minerva.client.common.internal.MetricEventAdapter;

public final class FireOSMetricEventAdapter implements MetricEventAdapter {
    /**
     * Package-private so FireOSAmazonMinervaAdapter can pass this exact event to its client.
     */
    MetricEvent mFireOsMetricEvent;
    /**
     * Android logging limits tags to 23 characters, and this tag uses exactly that many.
     */
    private static final String TAG = "FireOSMetricEventAdapte";

    public FireOSMetricEventAdapter(final String programId, final String schemaType, final int schemaVersion) {
        mFireOsMetricEvent = new MetricEvent(programId, schemaType, schemaVersion);
    }

    /**
     * Creates no wrapped event; mFireOsMetricEvent stays null unless it is set from within the
     * package.
     */
    public FireOSMetricEventAdapter() {}

    @Override
    public final void addPredefined(final Predefined predefined) {
        // Left unassigned only on the default path, which returns before use, so it is definitely
        // assigned at the add call.
        com.amazon.minerva.client.api.Predefined newPredefined;
        // Each listed constant maps to the platform constant with the same name; for example,
        // TIME_ZONE becomes the platform TIME_ZONE. A common constant added without a case here
        // falls to default.
        switch (predefined) {
            case SOFTWARE_VERSION:
                newPredefined = com.amazon.minerva.client.api.Predefined.SOFTWARE_VERSION;
                break;
            case SOFTWARE_VERSION_FINGERPRINT:
                newPredefined = com.amazon.minerva.client.api.Predefined.SOFTWARE_VERSION_FINGERPRINT;
                break;
            case OS_FILE_TAG:
                newPredefined = com.amazon.minerva.client.api.Predefined.OS_FILE_TAG;
                break;
            case BUILD_TYPE:
                newPredefined = com.amazon.minerva.client.api.Predefined.BUILD_TYPE;
                break;
            case PLATFORM:
                newPredefined = com.amazon.minerva.client.api.Predefined.PLATFORM;
                break;
            case MODEL:
                newPredefined = com.amazon.minerva.client.api.Predefined.MODEL;
                break;
            case HARDWARE:
                newPredefined = com.amazon.minerva.client.api.Predefined.HARDWARE;
                break;
            case DEVICE_TYPE:
                newPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_TYPE;
                break;
            case DEVICE_ID:
                newPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_ID;
                break;
            case CUSTOMER_ID:
                newPredefined = com.amazon.minerva.client.api.Predefined.CUSTOMER_ID;
                break;
            case MARKETPLACE_ID:
                newPredefined = com.amazon.minerva.client.api.Predefined.MARKETPLACE_ID;
                break;
            case COUNTRY_OF_RESIDENCE:
                newPredefined = com.amazon.minerva.client.api.Predefined.COUNTRY_OF_RESIDENCE;
                break;
            case DEVICE_LANGUAGE:
                newPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_LANGUAGE;
                break;
            case OTA_GROUP_NAME:
                newPredefined = com.amazon.minerva.client.api.Predefined.OTA_GROUP_NAME;
                break;
            case TIME_ZONE:
                newPredefined = com.amazon.minerva.client.api.Predefined.TIME_ZONE;
                break;
            default:
                // An unmapped value is logged with its enum name and ignored rather than thrown,
                // so the caller gets no signal beyond the log.
                Log.e(TAG, "ERROR - " + predefined.name() + " is not supported at this time");
                return;
        }
        mFireOsMetricEvent.addPredefined(newPredefined);
    }

    @Override
    public final void addBoolean(final String dataPoint, final boolean value) {
        // The data point name and value pass through unchanged.
        mFireOsMetricEvent.addBoolean(dataPoint, value);
    }

    @Override
    public final void addLong(final String dataPoint, final long value) {
        mFireOsMetricEvent.addLong(dataPoint, value);
    }

    @Override
    public final void addString(final String dataPoint, final String value) {
        mFireOsMetricEvent.addString(dataPoint, value);
    }
}
