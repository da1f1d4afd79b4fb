package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import java.util.List;

/**
 * A row of a cart or order: a product ("product"), a priced size of one ("size", with size set) or,
 * in subProducts, an option ("subproduct"); its unit price and quantity. An unavailable row can no
 * longer be ordered.
 */
public class OrderItem {

    private long id;
    @SerializedName("item_type")
    private String itemType;
    private String name;
    private RealmTakeAwayItem product;
    private RealmTakeAwayItem.PricedSize size;
    private int quantity;
    /**
     * Unit price. A row's amount is price times quantity; for example, 2.5 × 3 = 7.5.
     */
    private float price;
    /**
     * Gson builds this class through its default constructor, so the initializer runs. A missing
     * key leaves true, and only an explicit false marks the row unavailable.
     */
    private boolean available = true;
    @SerializedName("subproducts")
    private List<OrderItem> subProducts;

    public long getItemId() {
        return id;
    }

    public String getItemType() {
        return itemType;
    }

    public String getName() {
        return name;
    }

    public RealmTakeAwayItem getProduct() {
        return product;
    }

    public RealmTakeAwayItem.PricedSize getSize() {
        return size;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public float getPrice() {
        return price;
    }

    public boolean getAvailable() {
        return available;
    }

    public List<OrderItem> getSubProducts() {
        return subProducts;
    }
}
