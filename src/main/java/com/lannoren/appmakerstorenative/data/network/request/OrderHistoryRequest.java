/*
 * Fetches the user's take-away orders for one period; unlike the BaseRetrofitSpiceRequest classes,
 * it extends RoboSpice's RetrofitSpiceRequest directly and names LannorenApi as the service
 * itself.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * The user's take-away orders of a period ("week", "month" or "all").
 */
public class OrderHistoryRequest extends RetrofitSpiceRequest<TakeAwayOrdersResponse, LannorenApi> {

    /**
     * Passed unchanged to getOrderHistory when the request runs.
     */
    private final String period;

    public OrderHistoryRequest(String period) {
        super(TakeAwayOrdersResponse.class, LannorenApi.class);
        this.period = period;
    }

    @Override
    public TakeAwayOrdersResponse loadDataFromNetwork() throws Exception {
        // A null retry policy means a failed call is reported at once, without retries.
        setRetryPolicy(null);
        return getService().getOrderHistory(period);
    }
}
