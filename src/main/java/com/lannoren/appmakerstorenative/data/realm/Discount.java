package com.lannoren.appmakerstorenative.data.realm;


import com.lannoren.appmakerstorenative.utils.GsonParcels;

import io.realm.RealmObject;

/**
 * A discount a take-away gadget offers at checkout: its title and the percent it takes off.
 */
public class Discount extends RealmObject implements GsonParcels.Model {

    private long id;
    private String title;
    /**
     * A percent, not a fraction: 15 takes 15.0 off 100.0.
     */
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

    /**
     * Parcelable through Gson, so a discount can go into an Intent or Bundle.
     */
    public static final Creator<Discount> CREATOR = GsonParcels.creator(Discount.class);
}
