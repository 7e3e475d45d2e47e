/*
 * Carries a single String across a binder call as a Parcelable. writeToParcel writes its one
 * field, and CREATOR builds a new instance from that string on the receiving side.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A value sent to a package manager client, e.g. the state of a package.
 */
public class IParcelableObject implements Parcelable {

    public static final Parcelable.Creator<IParcelableObject> CREATOR = new Parcelable.Creator<IParcelableObject>() {
        @Override
        public IParcelableObject createFromParcel(Parcel parcel) {
            // Reads exactly the one string that writeToParcel wrote. A null written there comes
            // back as null, so getObject can return null.
            return new IParcelableObject(parcel.readString());
        }

        @Override
        public IParcelableObject[] newArray(int size) {
            return new IParcelableObject[size];
        }
    };

    private final String mObject;

    public IParcelableObject(String object) {
        mObject = object;
    }

    public String getObject() {
        return mObject;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
