package com.amazon.alexa.datastore.service.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one value of the data store between processes: null, a String, an Integer, a Boolean or
 * an Object[] of such values.
 */
public class IPCParcelableObject implements Parcelable {
    public static final Parcelable.Creator<IPCParcelableObject> CREATOR = new Parcelable.Creator<IPCParcelableObject>() {
        @Override
        public IPCParcelableObject createFromParcel(Parcel parcel) {
            // readValue matches writeValue below. The class loader serves any value type that
            // needs a class looked up while reading.
            return new IPCParcelableObject(parcel.readValue(IPCParcelableObject.class.getClassLoader()));
        }

        @Override
        public IPCParcelableObject[] newArray(int size) {
            return new IPCParcelableObject[size];
        }
    };

    /**
     * May be null, since writeValue and readValue carry null through.
     */
    private final Object mObject;

    /**
     * @param object the value to carry
     */
    public IPCParcelableObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue tags the type, so readValue gives back the same type, arrays included.
        parcel.writeValue(mObject);
    }

    @Override
    public int describeContents() {
        // A 0 declares that the parcelled data holds no file descriptors.
        return 0;
    }
}
