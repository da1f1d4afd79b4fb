package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

/**
 * A booking slot of a day, with the services that can be booked in it and whether it is still
 * free.
 */
public class RealmBookingItem extends RealmObject {

    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("start_at")
    private String startAt;
    @SerializedName("end_at")
    private String endAt;
    private boolean free;
    /**
     * Each slot has its own stored services, which deleteCascade removes.
     */
    private RealmList<BookingService> services;

    public long getId() {
        return id;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getStartAt() {
        return startAt;
    }

    public boolean isFree() {
        return free;
    }

    public RealmList<BookingService> getServices() {
        return services;
    }

    /**
     * Deletes the stored services of this slot; call inside a transaction.
     */
    public void deleteCascade() {
        if (services != null) {
            // Deleting a managed object also drops it from this RealmList. Looping over a copy
            // keeps the iteration steady.
            for (BookingService service : new ArrayList<>(services)) {
                service.deleteFromRealm();
            }
        }
    }
}
