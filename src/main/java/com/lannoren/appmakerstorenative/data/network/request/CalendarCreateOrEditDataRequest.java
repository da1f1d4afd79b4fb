/*
 * Saves one calendar entry for an added widget, either creating it or editing an existing one
 * depending on a flag fixed at construction, and returns the entry the service sends back. Retries
 * are disabled.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Calendar data create or edit data request
 */
public class CalendarCreateOrEditDataRequest extends RetrofitSpiceRequest<CalendarDataModel.CalendarData,
        LannorenApi> {

    private CalendarDataModel.CalendarData calendarData;
    private boolean isEditMode;
    private long addedWidgetId;

    public CalendarCreateOrEditDataRequest(long addedWidgetId, CalendarDataModel.CalendarData calendarData,
                                           boolean isEditMode) {
        super(CalendarDataModel.CalendarData.class, LannorenApi.class);
        this.addedWidgetId = addedWidgetId;
        this.calendarData = calendarData;
        this.isEditMode = isEditMode;
    }

    @Override
    public CalendarDataModel.CalendarData loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // The same wrapped model is sent in both modes; only the endpoint and the id argument
        // differ.
        CalendarDataModel calendarDataModel = new CalendarDataModel(calendarData);
        if (isEditMode) {
            // Edit mode sends the entry's own id as a string, so the data passed in must carry the
            // id of an existing record.
            return getService().calendarEditData(addedWidgetId, calendarDataModel, String.valueOf(calendarData.id));
        } else {
            return getService().calendarCreateData(addedWidgetId, calendarDataModel);
        }
    }
}
