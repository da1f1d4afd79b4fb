package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * An address field a take-away gadget adds to the delivery form, by its title.
 */
public class DeliveryCustomField extends RealmObject {

    private String title;
    /**
     * Whether the delivery form must have this field filled.
     */
    private boolean obligatory;

    public String getTitle() {
        return title;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
