package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The body of a cart update: the quantity of each cart row by its id, per kind of row.
 */
public class TakeAwayUpdateCartEntity {

    @SerializedName("api_session_token")
    public String apiSessionToken;
    /**
     * Built here, so only the maps need filling.
     */
    public Cart cart = new Cart();

    public static class Cart {
        public Quantities quantities = new Quantities();
    }

    public static class Quantities {
        /**
         * Keys are row ids as text, since JSON object keys are strings. For example, {"12": 3}
         * sets row 12 to 3.
         */
        public Map<String, Integer> products;
        public Map<String, Integer> sizes;
        @SerializedName("subproducts")
        public Map<String, Integer> subProducts;
    }
}
