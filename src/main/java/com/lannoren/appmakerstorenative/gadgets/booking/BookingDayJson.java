package com.lannoren.appmakerstorenative.gadgets.booking;

public class BookingDayJson {
}
