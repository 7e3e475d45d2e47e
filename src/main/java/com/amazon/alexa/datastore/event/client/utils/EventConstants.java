/*
 * Keys under which an event's namespace, name, id and payload are written to and read from job
 * extras bundles.
 */
package com.amazon.alexa.datastore.event.client.utils;

public final class EventConstants {

    private EventConstants() {}

    public static final String NAMESPACE = "namespace";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String PAYLOAD = "payload";

}
