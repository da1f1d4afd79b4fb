package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * How many units an add to or remove from the cart actually moved.
 */
public class TakeAwayAddToCartResponse {

    /**
     * Both counts read 0 when the backend leaves the key out.
     */
    @SerializedName("items_added")
    private int itemsAdded;
    @SerializedName("items_removed")
    private int itemsRemoved;

    public int getItemsAdded() {
        return itemsAdded;
    }

    public int getItemsRemoved() {
        return itemsRemoved;
    }
}
