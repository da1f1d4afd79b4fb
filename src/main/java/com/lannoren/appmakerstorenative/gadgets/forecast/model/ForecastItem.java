package com.lannoren.appmakerstorenative.gadgets.forecast.model;

import java.util.List;

/**
 * The forecast of the place nearest to the asked coordinates, one entry a day.
 */
public class ForecastItem {

    /**
     * Nothing here sets the fields; they hold only what deserialisation fills in.
     */
    private String city;
    private double latitude;
    private double longitude;
    /**
     * One entry a day; null if the data had no days.
     */
    private List<Day> days;

    public String getCity() {
        return city;
    }

    public List<Day> getDays() {
        return days;
    }

    public static class Day {

        private String date;
        private int min;
        private int max;
        private String summary;

        public String getDate() {
            return date;
        }

        public String getSummary() {
            return summary;
        }
    }
}
