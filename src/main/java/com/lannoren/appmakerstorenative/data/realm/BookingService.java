package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A service that can be booked in a booking slot. Each slot keeps its own copies (no primary key),
 * so removing a slot's services leaves other slots' services in place.
 */
public class BookingService extends RealmObject {

    /**
     * Not unique in the table: the same id repeats in each slot that holds the service.
     */
    private long id;
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
