/*
 * Deletes one calendar entry of an added widget through LannorenApi and yields no result.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Calendar data remove data request
 */
public class CalendarRemoveDataRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private long addedWidgetId;
    private long calendarDataId;

    public CalendarRemoveDataRequest(long addedWidgetId, long calendarDataId) {
        super(Void.class, LannorenApi.class);
        this.addedWidgetId = addedWidgetId;
        this.calendarDataId = calendarDataId;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The numeric id is converted to a string for the call, so 42 becomes "42"; the default
        // retry policy stays in effect.
        return getService().calendarRemoveData(addedWidgetId, String.valueOf(calendarDataId));
    }
}
