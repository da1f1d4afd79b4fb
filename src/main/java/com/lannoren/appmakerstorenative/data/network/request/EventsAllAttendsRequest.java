/*
 * Asks the server for attendance data of one event in a gadget, identifying this device by the id
 * from AndroidIdDeviceParameter.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EventsAllAttendsRequest extends RetrofitSpiceRequest<EventsAllAttendsResponse, LannorenApi> {

    private long gadgetId;
    private long eventId;
    private String uuid;

    public EventsAllAttendsRequest(Context context, long gadgetId, long eventId) {
        super(EventsAllAttendsResponse.class, LannorenApi.class);

        this.gadgetId = gadgetId;
        this.eventId = eventId;
        // The device id is computed once in the constructor, so the Context is used only here and
        // is not kept by the request.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsAllAttendsResponse loadDataFromNetwork() throws Exception {
        // The retry policy is left at RoboSpice's default here.
        return getService().eventsAllAttends(gadgetId, eventId, uuid);
    }
}
