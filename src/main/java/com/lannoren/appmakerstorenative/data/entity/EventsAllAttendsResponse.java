/*
 * A Gson response that pairs a participant count with the request list parsed from the "attends"
 * key.
 */
package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList;

/**
 * Every attendance request of an event, with the number of invited participants.
 */
public class EventsAllAttendsResponse {

    private int participants;
    /**
     * The JSON key "attends" fills this list field, whose type names it differently.
     */
    @SerializedName("attends")
    private EventsCheckGuestStatusResponseList eventsCheckGuestStatusResponseList;

    public int getParticipants() {
        return participants;
    }

    public EventsCheckGuestStatusResponseList getEventsCheckGuestStatusResponseList() {
        return eventsCheckGuestStatusResponseList;
    }
}
