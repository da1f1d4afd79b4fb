package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The local cart: how many units of a product a take-away gadget's cart holds, one row a product.
 */
public class RealmCart extends RealmObject {

    /** "gadgetId_productId". */
    @PrimaryKey
    private String id;
    private long gadgetId;
    private long productId;
    private int count;

    /**
     * Needed by Realm.
     */
    public RealmCart() {
    }

    public RealmCart(long gadgetId, long productId, int count) {
        // E.g. gadget 12 and product 345 give "12_345": one row per product per gadget, so adding
        // the same product again updates its count.
        this.id = gadgetId + "_" + productId;
        this.gadgetId = gadgetId;
        this.productId = productId;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public long getProductId() {
        return productId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
