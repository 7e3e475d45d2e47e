/*
 * Sends a URI together with an optional open file descriptor through a binder call. writeToParcel
 * writes the URI, a 1 or 0 presence flag and, when the flag is 1, the descriptor. CREATOR reads
 * them back in that order, so adding a field means changing both sides in step.
 */
package com.amazon.alexa.datastore.packagemanager.model.java;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * A package resource sent to a client: its package URI and a read-only file descriptor of its
 * file.
 */
public class IParcelableResource implements Parcelable {

    public static final Parcelable.Creator<IParcelableResource> CREATOR = new Parcelable.Creator<IParcelableResource>() {
        @Override
        public IParcelableResource createFromParcel(Parcel parcel) {
            // Same order as writeToParcel: uri, then a presence int and the descriptor.
            String uri = parcel.readString();
            return new IParcelableResource(uri,
                    parcel.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null);
        }

        @Override
        public IParcelableResource[] newArray(int size) {
            return new IParcelableResource[size];
        }
    };

    private final String mUri;

    private final ParcelFileDescriptor mParcelFileDescriptor;

    public IParcelableResource(String uri, ParcelFileDescriptor parcelFileDescriptor) {
        mUri = uri;
        mParcelFileDescriptor = parcelFileDescriptor;
    }

    public String getUri() {
        return mUri;
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        return mParcelFileDescriptor;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mUri);
        // The flag lets a null descriptor make the trip. Without a descriptor only the URI and a 0
        // are written, and the reader stops after the 0 instead of reading a descriptor.
        if (mParcelFileDescriptor != null) {
            parcel.writeInt(1);
            mParcelFileDescriptor.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        // Reports that the object holds a file descriptor, as the Parcelable contract asks of
        // objects that write one.
        return CONTENTS_FILE_DESCRIPTOR;
    }
}
