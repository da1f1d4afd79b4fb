/*
 * Queries the guest status list for a request in a gadget, sending a device id generated at
 * construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EventsCheckStatusRequest extends RetrofitSpiceRequest<EventsCheckGuestStatusResponseList, LannorenApi> {

    private long gadgetId;
    private long requestId;
    private String uuid;

    /**
     * requestId goes to the service as its second argument, in the position where
     * EventsAllAttendsRequest passes an event id.
     */
    public EventsCheckStatusRequest(Context context, long gadgetId, long requestId) {
        super(EventsCheckGuestStatusResponseList.class, LannorenApi.class);

        this.gadgetId = gadgetId;
        this.requestId = requestId;
        // Only the generated id is stored; the Context is not held by the request.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsCheckGuestStatusResponseList loadDataFromNetwork() throws Exception {
        // No retry policy is changed here, so the default retry applies.
        return getService().eventsCheckGuestStatus(gadgetId, requestId, uuid);
    }
}
