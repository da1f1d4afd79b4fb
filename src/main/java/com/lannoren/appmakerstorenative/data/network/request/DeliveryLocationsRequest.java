/*
 * Fetches the server's list of delivery locations; it takes no parameters.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation.DeliveryLocationList;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class DeliveryLocationsRequest extends RetrofitSpiceRequest<DeliveryLocationList, LannorenApi> {

    public DeliveryLocationsRequest() {
        super(DeliveryLocationList.class, LannorenApi.class);
    }

    @Override
    public DeliveryLocationList loadDataFromNetwork() throws Exception {
        // Retries are turned off, so a failed fetch is reported without another attempt.
        setRetryPolicy(null);
        return getService().getDeliveryLocations();
    }
}
