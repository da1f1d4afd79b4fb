package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * A long wrapped for Realm lists, which hold objects only. Gson reads a bare JSON number into it
 * through the adapter registered in ApiComponent. Parcelable, so screens can pass sub-gadget ids
 * in their arguments.
 */
public class RealmLong extends RealmObject implements Parcelable {

    /**
     * Reads back the single long that writeToParcel writes, so the two must change together.
     */
    public static final Creator<RealmLong> CREATOR = new Creator<RealmLong>() {
        @Override
        public RealmLong createFromParcel(Parcel in) {
            return new RealmLong(in.readLong());
        }

        @Override
        public RealmLong[] newArray(int size) {
            return new RealmLong[size];
        }
    };

    private long value;

    /**
     * Realm needs this public no-argument constructor to create managed instances.
     */
    public RealmLong() {
    }

    public RealmLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(value);
    }
}
