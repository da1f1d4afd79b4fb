/*
 * Deletes one saved delivery location by its id through LannorenApi and returns the location the
 * server sends back; the call is made once, with no retries.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Deletes a delivery location; the response is the deleted location.
 */
public class RemoveDeliveryLocationRequest extends RetrofitSpiceRequest<DeliveryLocation, LannorenApi> {

    /**
     * Only this server id is sent, not a location object.
     */
    private final long locationId;

    public RemoveDeliveryLocationRequest(long locationId) {
        super(DeliveryLocation.class, LannorenApi.class);
        this.locationId = locationId;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        // The retry policy is cleared before the call, so a failure surfaces immediately instead
        // of the delete being sent again.
        setRetryPolicy(null);
        return getService().removeDeliveryLocation(locationId);
    }
}
