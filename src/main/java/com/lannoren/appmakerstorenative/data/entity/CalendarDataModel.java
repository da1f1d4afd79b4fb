package com.lannoren.appmakerstorenative.data.entity;

public class CalendarDataModel {

    public static class CalendarData {
    }

    public static class CalendarDataList {
    }
}
