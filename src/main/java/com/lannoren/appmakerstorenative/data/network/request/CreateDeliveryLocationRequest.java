/*
 * Posts a new delivery location to the server and returns the location the server sends back, with
 * retries turned off.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class CreateDeliveryLocationRequest extends RetrofitSpiceRequest<DeliveryLocation, LannorenApi> {

    private DeliveryLocation deliveryLocation;

    public CreateDeliveryLocationRequest(DeliveryLocation deliveryLocation) {
        super(DeliveryLocation.class, LannorenApi.class);
        this.deliveryLocation = deliveryLocation;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // Only the wrapped form from getWrapped is sent, not the DeliveryLocation itself.
        return getService().createDeliveryLocation(deliveryLocation.getWrapped());
    }
}
