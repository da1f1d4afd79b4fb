package com.lannoren.appmakerstorenative.data.entity;

public class EventsCheckGuestStatusResponse {

    public static class EventsCheckGuestStatusResponseList {
    }
}
