/*
 * Sends a new booking for an added gadget. The booking is serialized with Gson, and its selected
 * services are then rewritten into the nested map the API expects under widget_booking_data.
 * Nothing is returned on success.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

/**
 * Booking create request
 */
public class BookingCreateRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private long addedGadgetId;
    private BookingCreateJson booking;

    public BookingCreateRequest(long addedGadgetId, BookingCreateJson booking) {
        super(Void.class, LannorenApi.class);
        this.addedGadgetId = addedGadgetId;
        this.booking = booking;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // format booking services
        JsonObject bookingJson = new Gson().toJsonTree(booking).getAsJsonObject();
        List<BookingService> bookingServices = booking.getWidgetBookingData().getBookingServices();
        // With no services, the JSON is sent as Gson produced it, with no
        // service_assignments_attributes key.
        if (!ListUtils.isEmpty(bookingServices)) {
            // object which contain service assignments
            JsonObject widgetBookingDataJson = bookingJson.getAsJsonObject("widget_booking_data");
            // final object service assignments
            JsonObject serviceAssignmentsJson = new JsonObject();
            for (int i = 0; i < bookingServices.size(); i++) {
                // add service to assignments
                JsonObject serviceJson = new JsonObject();
                serviceJson.addProperty("service_id", bookingServices.get(i).getId());
                // Keys are list positions as strings, so services with ids 7 and 9 become
                // {"0":{"service_id":7},"1":{"service_id":9}}.
                serviceAssignmentsJson.add(String.valueOf(i), serviceJson);
            }
            // Puts the map beside the fields Gson already wrote for the booking data, so both
            // travel in the same request body.
            widgetBookingDataJson.add("service_assignments_attributes", serviceAssignmentsJson);
        }
        // The modified tree is sent, not the original booking object, so the service assignments
        // added above reach the server.
        return getService().createBooking(addedGadgetId, bookingJson);
    }
}
