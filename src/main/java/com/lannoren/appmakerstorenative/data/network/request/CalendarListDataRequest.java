/*
 * Loads all calendar entries of an added widget between two bounds given as strings, and returns
 * the list the service builds.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Calendar data get all data request
 */
public class CalendarListDataRequest extends RetrofitSpiceRequest<CalendarDataModel.CalendarDataList,
        LannorenApi> {

    private long addedWidgetId;
    private String startAt;
    private String endAt;

    public CalendarListDataRequest(long addedWidgetId, String startAt, String endAt) {
        super(CalendarDataModel.CalendarDataList.class, LannorenApi.class);
        this.addedWidgetId = addedWidgetId;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    @Override
    public CalendarDataModel.CalendarDataList loadDataFromNetwork() throws Exception {
        // The bounds are passed to the service unparsed, so their format must already match the
        // API; the default retry policy stays in effect.
        return getService().calendarListData(addedWidgetId, startAt, endAt);
    }
}
