// Stand-in for the metrics client library's common Predefined keys (not served by any registry).
package com.amazon.minerva.client.common.api;

/**
 * Device information that the metrics client fills in for an event by key.
 */
public enum Predefined {
    SOFTWARE_VERSION, SOFTWARE_VERSION_FINGERPRINT, OS_FILE_TAG, BUILD_TYPE, PLATFORM, MODEL, HARDWARE, DEVICE_TYPE,
    DEVICE_ID, CUSTOMER_ID, MARKETPLACE_ID, COUNTRY_OF_RESIDENCE, DEVICE_LANGUAGE, OTA_GROUP_NAME, TIME_ZONE
}
