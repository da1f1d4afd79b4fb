package com.lannoren.appmakerstorenative.data.entity;

import java.util.ArrayList;

/**
 * One attendance request of an event: who asked, with what message, and whether they are invited
 * yet; own when it was sent from this device (only those can be refused here).
 */
public class EventsCheckGuestStatusResponse {

    private long id;
    private String fullname;
    private String email;
    private String message;
    private boolean invited;
    /**
     * Booleans read false when absent, so a request without "own" counts as not own and cannot be
     * refused here.
     */
    private boolean own;

    public long getId() {
        return id;
    }

    public String getFullname() {
        return fullname;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public boolean isInvited() {
        return invited;
    }

    public boolean isOwn() {
        return own;
    }

    /**
     * A named list type, so Gson can read the array without a TypeToken.
     */
    public static class EventsCheckGuestStatusResponseList extends ArrayList<EventsCheckGuestStatusResponse> {
    }
}
