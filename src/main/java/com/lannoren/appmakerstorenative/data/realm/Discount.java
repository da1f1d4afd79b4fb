package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.utils.GsonParcels;

import io.realm.RealmObject;

/**
 * A discount a take-away gadget offers at checkout: its title and the percent it takes off.
 */
public class Discount extends RealmObject implements Parcelable {

    private long id;
    private String title;
    private float percent;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public float getPercent() {
        return percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonParcels.write(dest, this);
    }

    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel source) {
            return GsonParcels.read(source, Discount.class);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };
}
