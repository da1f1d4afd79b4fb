/*
 * Saves an edited delivery location: its id selects the location and its wrapped form is the
 * payload; the server's copy comes back as the result, with no retry.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Saves the changes of a delivery location and returns the server's copy.
 */
public class UpdateDeliveryLocationRequest extends RetrofitSpiceRequest<DeliveryLocation, LannorenApi> {

    /**
     * Its fields are read only when the request runs, so edits made to the object before then are
     * the ones sent.
     */
    private final DeliveryLocation deliveryLocation;

    public UpdateDeliveryLocationRequest(DeliveryLocation deliveryLocation) {
        super(DeliveryLocation.class, LannorenApi.class);
        this.deliveryLocation = deliveryLocation;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // The id goes to updateDeliveryLocation's first argument and getWrapped() to its second;
        // both are read at this point.
        return getService().updateDeliveryLocation(deliveryLocation.getId(), deliveryLocation.getWrapped());
    }
}
