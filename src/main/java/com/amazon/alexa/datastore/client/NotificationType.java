package com.amazon.alexa.datastore.client;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class binds field numbers to the specific notification type that will be provided to the consumers of this
 * library.
 */
public enum NotificationType {
    /**
     * New objects added
     */
    OBJECT_ADDED(1),

    /**
     * Objects removed
     */
    OBJECT_REMOVED(2),

    /**
     * Objects updated
     */
    OBJECT_UPDATED(4),

    /**
     * This field is used to send back current value to the clients.
     */
    CURRENT_VALUE(8);

    private final int notificationType;

    NotificationType(final int notificationTypeInt) {
        this.notificationType = notificationTypeInt;
    }

    public final int getNotificationType() {
        return this.notificationType;
    }

    private static final Map<Integer, NotificationType> map = new HashMap<>();

    static {
        for (final NotificationType notificationType : NotificationType.values()) {
            map.put(notificationType.getNotificationType(), notificationType);
        }
    }

    /**
     * Gives null for any integer that is not a single listed value; a combined mask such as 3 does
     * not map to a type.
     */
    public static NotificationType valueOf(final int notificationTypeInt) {
        return map.get(notificationTypeInt);
    }

    /**
     * EnumSet with cumulative value of changes.
     *
     * @return EnumSet(Changes)
     */
    public static EnumSet<NotificationType> changes() {
        // Excludes CURRENT_VALUE, so only actual changes are delivered.
        return EnumSet.of(OBJECT_ADDED, OBJECT_REMOVED, OBJECT_UPDATED);
    }

    /**
     * EnumSet with values of all notification types.
     *
     * @return EnumSet(All)
     */
    public static EnumSet<NotificationType> all() {
        return EnumSet.allOf(NotificationType.class);
    }
}
