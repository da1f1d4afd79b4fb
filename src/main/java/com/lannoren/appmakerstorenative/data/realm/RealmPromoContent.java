package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The promo gadget's content, fetched when the promo gadget changes: take-away products in the
 * new, hot and sale lists, each knowing its take-away gadget (added_widget_id).
 */
public class RealmPromoContent extends RealmObject {

    @PrimaryKey
    private long id;
    @SerializedName("newest_items")
    private RealmList<RealmTakeAwayItem> newestItems;
    @SerializedName("hot_items")
    private RealmList<RealmTakeAwayItem> hotItems;
    @SerializedName("discounted_items")
    private RealmList<RealmTakeAwayItem> discountedItems;

    public long getId() {
        return id;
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

    /**
     * Every product of the three lists once, in their order.
     */
    public List<RealmTakeAwayItem> getAllItems() {
        // The first occurrence of a product wins. With newest [1, 2], hot [2, 3] and no sale list,
        // this gives 1, 2, 3, with product 2 taken from the newest list.
        List<RealmTakeAwayItem> all = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (List<RealmTakeAwayItem> list : new List[]{newestItems, hotItems, discountedItems}) {
            // A list absent from the JSON stays null and is skipped.
            if (list == null) {
                continue;
            }
            for (RealmTakeAwayItem item : list) {
                // This is a linear search for each product, so the cost grows with the square of
                // the product count.
                if (!ids.contains(item.getId())) {
                    ids.add(item.getId());
                    all.add(item);
                }
            }
        }
        return all;
    }
}
