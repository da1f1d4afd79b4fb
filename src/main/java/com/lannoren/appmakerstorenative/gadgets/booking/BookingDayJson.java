package com.lannoren.appmakerstorenative.gadgets.booking;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;

import java.util.List;

/**
 * A booking gadget's day: its slots, each with its services.
 */
public class BookingDayJson {

    /**
     * Never set in this class, so it holds only what deserialisation fills in and may be null.
     */
    private List<RealmBookingItem> items;

    public List<RealmBookingItem> getItems() {
        return items;
    }
}
