package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The fields every gadget item shares, stored for each item of each gadget beside the item's own
 * class, so a screen can find any item's type and sub-gadgets by gadget and item id.
 */
public class RealmGadgetItem extends RealmObject {

    /**
     * No primary key, so Realm keeps no item id unique; an item is found by its gadget id and item
     * id together.
     */
    private long id;
    private long gadgetId;
    /**
     * Boxed, so an item without a parent reads as null rather than 0.
     */
    @SerializedName("parent_id")
    private Long parentId;
    private String type;
    private String title;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;

    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }
}
