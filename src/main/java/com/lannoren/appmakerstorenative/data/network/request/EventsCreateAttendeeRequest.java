/*
 * Submits an attendee's form fields for the gadget with the given id, expecting no response body.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;

import java.util.Map;

public class EventsCreateAttendeeRequest extends BaseRetrofitSpiceRequest<Void> {

    private long gadgetId;
    private Map<String, String> fields;

    public EventsCreateAttendeeRequest(long gadgetId, Map<String, String> fields) {
        super(Void.class);
        this.gadgetId = gadgetId;
        this.fields = fields;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // Fields go to the service as given; the result is Void, so success shows only as the
        // absence of an exception.
        return getService().eventsCreateAttendee(gadgetId, fields);
    }
}
