package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of an add to cart: the session's token and the item with its chosen size, options and
 * custom price.
 */
public class TakeAwayAddToCartEntity {

    @SerializedName("api_session_token")
    public String apiSessionToken;
    /**
     * Created here, so callers only fill in the item's fields.
     */
    public Item item = new Item();

    public static class Item {
        @SerializedName("product_id")
        public long productId;
        /**
         * Boxed, so null means no size was chosen.
         */
        @SerializedName("priced_size_id")
        public Long pricedSizeId;
        @SerializedName("subproduct_ids")
        public List<Integer> subProductIds;
        /**
         * Boxed, so null means no custom price.
         */
        @SerializedName("custom_price")
        public Float customPrice;
        public int quantity;
        /** A new cart row, not more of an equal one. */
        @SerializedName("is_new")
        public boolean isNew;
    }
}
