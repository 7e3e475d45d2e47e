package com.amazon.alexa.datastore.service.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The notification object used to denote any data modifications.
 * There are 4 types of modifications which can be related to particular namespace and region(optional).
 */
public class IPCDataNotification implements Parcelable {
    /**
     * Field used to denote various notification types which can be delivered to the client application.
     */
    public enum NotificationType {
        /**
         * These codes travel between processes as ints. Keep them in sync with fromIntCode.
         */
        DATA_INSERTED(0),
        DATA_UPDATED(1),
        DATA_DELETED(2),
        DATA_EXPIRED(3),
        INVALID_NOTIFICATION_TYPE(-1);

        private int code;

        NotificationType(int initCode) {
            this.code = initCode;
        }

        /**
         * Unknown codes do not throw. For example, 7 maps to INVALID_NOTIFICATION_TYPE.
         */
        static NotificationType fromIntCode(int intCode) {
            switch (intCode) {
                case 0:
                    return DATA_INSERTED;
                case 1:
                    return DATA_UPDATED;
                case 2:
                    return DATA_DELETED;
                case 3:
                    return DATA_EXPIRED;
            }
            return INVALID_NOTIFICATION_TYPE;
        }

        public final int getIntCode() {
            return this.code;
        }
    }

    public static final Parcelable.Creator<IPCDataNotification> CREATOR = new Parcelable.Creator<IPCDataNotification>() {
        @Override
        public final IPCDataNotification createFromParcel(Parcel parcel) {
            // The read order must match writeToParcel: type, region, namespace, then modifiedKey.
            return new IPCDataNotification(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final IPCDataNotification[] newArray(int size) {
            return new IPCDataNotification[size];
        }
    };
    /**
     * the notificationType
     */
    private int notificationType;
    /**
     * the region name where data is modified
     */
    private String region;
    /**
     * the namespace name where data is modified
     */
    private String namespace;
    /**
     * the key whose value is modified
     */
    private String modifiedKey;

    /**
     * Leaves the strings null and the type 0, which getNotificationType reports as DATA_INSERTED.
     */
    public IPCDataNotification() {

    }

    /**
     * @param notificationType the type of notification whether it is insert, update, delete or expiry.
     * @param region The name of the region.
     * @param namespace The namespace where the modification has occurred.
     * @param modifiedKey The key which is modified.
     */
    public IPCDataNotification(int notificationType, String region, String namespace, String modifiedKey) {
        this.notificationType = notificationType;
        this.region = region;
        this.namespace = namespace;
        this.modifiedKey = modifiedKey;
    }

    /**
     * @return The modification type of the key
     */
    public NotificationType getNotificationType() {
        // The type is kept as a raw int and converted only here, so an unknown code survives
        // parceling and shows up as INVALID_NOTIFICATION_TYPE.
        return NotificationType.fromIntCode(notificationType);
    }

    /**
     * @return The region name, which may be null or empty.
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return The namespace of the data item where modification has happened
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @return The key name whose value is modified
     */
    public String getModifiedKey() {
        return modifiedKey;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is the wire format shared with CREATOR and readFromParcel.
        parcel.writeInt(notificationType);
        parcel.writeString(region);
        parcel.writeString(namespace);
        parcel.writeString(modifiedKey);
    }

    /**
     * Fills an existing instance using the same field order as writeToParcel.
     */
    public void readFromParcel(Parcel parcel) {
        notificationType = parcel.readInt();
        region = parcel.readString();
        namespace = parcel.readString();
        modifiedKey = parcel.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }
}
