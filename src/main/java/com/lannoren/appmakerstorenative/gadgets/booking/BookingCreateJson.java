/*
 * Holds one booking request body for Gson. The outer object only wraps WidgetBookingData under its
 * serialized name. WidgetBookingData carries the slot id and the contact details. Without a
 * SerializedName, name, email and phone are written under their field names.
 */
package com.lannoren.appmakerstorenative.gadgets.booking;

import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A booking of one slot, sent as {"widget_booking_data": {...}}. The chosen services are not
 * serialized: BookingCreateRequest sends them as service assignments.
 */
public class BookingCreateJson {

    @SerializedName("widget_booking_data")
    private WidgetBookingData widgetBookingData;

    public BookingCreateJson(WidgetBookingData widgetBookingData) {
        this.widgetBookingData = widgetBookingData;
    }

    public WidgetBookingData getWidgetBookingData() {
        return widgetBookingData;
    }

    public static class WidgetBookingData {

        @SerializedName("booking_item_id")
        private long bookingItemId;
        private String name;
        private String email;
        private String phone;
        /**
         * transient keeps Gson from writing this list, so it reaches the request code only through
         * getBookingServices.
         */
        private transient List<BookingService> bookingServices;

        public WidgetBookingData(long bookingItemId, String name, String email, String phone,
                                 List<BookingService> bookingServices) {
            this.bookingItemId = bookingItemId;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.bookingServices = bookingServices;
        }

        public List<BookingService> getBookingServices() {
            return bookingServices;
        }
    }
}
