package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The promo gadget's content, fetched when the promo gadget changes.
 */
public class RealmPromoContent extends RealmObject {

    @PrimaryKey
    private long id;

    public long getId() {
        return id;
    }
}
