package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The products of a take-away gadget's promo tabs (new, hot, sale), kept under the gadget's id with
 * the gadget's updatedAt at the time they were fetched.
 */
public class TakeAwayTabsGadgetItems extends RealmObject {

    /**
     * The take-away gadget's id, so each gadget keeps one set of tabs.
     */
    @PrimaryKey
    private long id;
    /**
     * Compared with the gadget's current updatedAt; a difference means the stored tabs predate the
     * gadget's last change.
     */
    private String updatedAt;
    @SerializedName("newest_items")
    private RealmList<RealmTakeAwayItem> newestItems;
    @SerializedName("hot_items")
    private RealmList<RealmTakeAwayItem> hotItems;
    @SerializedName("discounted_items")
    private RealmList<RealmTakeAwayItem> discountedItems;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public RealmList<RealmTakeAwayItem> getNewestItems() {
        return newestItems;
    }

    public RealmList<RealmTakeAwayItem> getHotItems() {
        return hotItems;
    }

    public RealmList<RealmTakeAwayItem> getDiscountedItems() {
        return discountedItems;
    }
}
