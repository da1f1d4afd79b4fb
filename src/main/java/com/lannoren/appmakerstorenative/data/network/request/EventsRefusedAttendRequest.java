/*
 * Sends a refused-attendance call for one attend entry in a gadget, tagged with this device's id,
 * and returns the server's reply.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EventsRefusedAttendRequest extends RetrofitSpiceRequest<EventsRefuseAttendResponse, LannorenApi> {

    private long gadgetId;
    private long attendId;
    private String uuid;

    public EventsRefusedAttendRequest(Context context, long gadgetId, long attendId) {
        super(EventsRefuseAttendResponse.class, LannorenApi.class);

        this.gadgetId = gadgetId;
        this.attendId = attendId;
        // The device id is read once when the request is built and reused if the request runs
        // later.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsRefuseAttendResponse loadDataFromNetwork() throws Exception {
        // Automatic retry is off, so RoboSpice sends the refusal at most once.
        setRetryPolicy(null);
        return getService().eventsRefusedAttend(gadgetId, attendId, uuid);
    }
}
