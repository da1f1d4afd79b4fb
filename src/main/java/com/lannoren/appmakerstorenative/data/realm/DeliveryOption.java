package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A way a take-away order reaches the user ("delivery", "pick_up") and what it costs.
 */
public class DeliveryOption extends RealmObject {

    /**
     * Compared as the key "delivery" or "pick_up", not a label.
     */
    private String name;
    private float price;

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }
}
