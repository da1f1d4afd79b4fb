package com.lannoren.appmakerstorenative.data.entity;

import java.util.List;

/**
 * The user's orders of one period.
 */
public class TakeAwayOrdersResponse {

    /**
     * Null when the backend sends no "orders" key, so check it before use.
     */
    private List<TakeAwayOrder> orders;

    public List<TakeAwayOrder> getOrders() {
        return orders;
    }
}
