/*
 * Immutable value that describes one beacon by id, uuid, major and minor, and can cross process
 * boundaries as a Parcel; its CREATOR rebuilds it field by field from what writeToParcel wrote.
 */
package com.ad4screen.sdk.plugins.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A beacon that an app listens for. Two beacons are equal when their id, uuid, major and minor are.
 */
public class Beacon implements Parcelable {

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            // Reads id, uuid, major, minor in exactly the order writeToParcel writes them;
            // swapping either side misreads every later field.
            return new Beacon(source.readString(), source.readString(), source.readInt(), source.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    private final String mId;
    private final String mUuid;
    private final int mMajor;
    private final int mMinor;

    public Beacon(String id, String uuid, int major, int minor) {
        mId = id;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }

    public String getId() {
        return mId;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mUuid);
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal beacons always get equal hash
        // codes.
        return Objects.hash(mId, mUuid, mMajor, mMinor);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain Beacon.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Beacon other = (Beacon) obj;
        // Objects.equals lets a null id or uuid match another null.
        return mMajor == other.mMajor && mMinor == other.mMinor && Objects.equals(mId, other.mId)
                && Objects.equals(mUuid, other.mUuid);
    }
}
