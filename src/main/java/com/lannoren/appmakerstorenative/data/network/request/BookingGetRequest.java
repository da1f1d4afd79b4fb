/*
 * Downloads the bookings of one day for an added gadget, mirrors them into the default Realm
 * tagged with that gadget id, and returns the downloaded day object. The network call finishes
 * before Realm is opened, so a failed call leaves the database untouched.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

import java.util.List;

/**
 * Booking get request
 */
public class BookingGetRequest extends RetrofitSpiceRequest<BookingDayJson, LannorenApi> {

    private long addedGadgetId;
    private int year;
    private int month;
    private int day;

    public BookingGetRequest(long addedGadgetId, int year, int month, int day) {
        super(BookingDayJson.class, LannorenApi.class);
        this.addedGadgetId = addedGadgetId;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public BookingDayJson loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // Year, month and day are passed as given, with no conversion between zero-based and
        // one-based values.
        BookingDayJson bookingDayJson = getService().getBooking(addedGadgetId, year, month, day);
        Realm threadRealm = Realm.getDefaultInstance();
        try {
            List<RealmBookingItem> items = bookingDayJson.getItems();
            // An empty item list opens no transaction at all.
            if (!ListUtils.isEmpty(items)) {
                threadRealm.beginTransaction();
                for (RealmBookingItem item : items) {
                    RealmBookingItem existed = threadRealm
                            .where(RealmBookingItem.class)
                            .equalTo("id", item.getId())
                            .findFirst();
                    if (existed != null) {
                        // Deleting the stored copy first means insertOrUpdate writes a fresh
                        // object instead of updating the one with the same id.
                        existed.deleteCascade();
                    }
                    // Set before insertion so each stored item records which gadget it belongs to.
                    item.setGadgetId(addedGadgetId);
                }
                threadRealm.insertOrUpdate(items);
                threadRealm.commitTransaction();
            }
        } finally {
            threadRealm.close();
        }
        return bookingDayJson;
    }
}
