package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

/**
 * A stamp card of the user: the times (server clock, ms) of its stamps, how many fill it, and
 * the server's time when it was sent.
 */
public class RealmStampItem extends RealmObject {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    @SerializedName("max_stamps")
    private int maxStamps;
    /**
     * Each value is one stamp's time in server milliseconds. Compare stamps with serverTime rather
     * than the device clock, since both come from the server.
     */
    private RealmList<RealmLong> stamps;
    @SerializedName("server_time")
    private long serverTime;

    public long getId() {
        return id;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public int getMaxStamps() {
        return maxStamps;
    }

    public RealmList<RealmLong> getStamps() {
        return stamps;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * Deletes the stored stamps of this card; call inside a transaction.
     */
    public void deleteCascade() {
        if (stamps != null) {
            // Deleting a managed object also drops it from this RealmList. Looping over a copy
            // keeps the iteration steady.
            for (RealmLong stamp : new ArrayList<>(stamps)) {
                stamp.deleteFromRealm();
            }
        }
    }
}
