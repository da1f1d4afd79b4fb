package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of a calendar data create or edit: {"calendar_data": {...}}.
 */
public class CalendarDataModel {

    @SerializedName("calendar_data")
    private CalendarData calendarData;

    public CalendarDataModel(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    /**
     * An entry of a calendar gadget, optionally linked to a form element of a program step.
     */
    public static class CalendarData {
        public long id;
        public String title;
        public String description;
        @SerializedName("start_at")
        public String startAt;
        @SerializedName("end_at")
        public String endAt;
        /**
         * Null for an entry not linked to a program step.
         */
        @SerializedName("calendar_linked_to")
        public CalendarLinkedTo calendarLinkedTo;
    }

    /**
     * The program participation and the form element a calendar entry belongs to.
     */
    public static class CalendarLinkedTo {
        /**
         * Primitive ids, so a missing key reads as 0.
         */
        @SerializedName("participation_id")
        public long participationId;
        @SerializedName("element_id")
        public long elementId;
    }

    /**
     * The list response: {"calendar_datas": [...]}. The field is null when the key is absent.
     */
    public static class CalendarDataList {
        @SerializedName("calendar_datas")
        public List<CalendarData> calendarDatas;
    }
}
