/*
 * Confirms a take-away order paid through PayPal by sending the payment string with the session
 * token taken at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayProcessPaypalCartRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private String paypalPayment;
    private String apiSessionToken;

    public TakeAwayProcessPaypalCartRequest(long widgetId, String paypalPayment) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.paypalPayment = paypalPayment;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Because setRetryPolicy is not called, RoboSpice keeps its default retry policy and this
        // call can be repeated after a failure.
        getService().takeAwayConfirmPaypalOrder(widgetId, paypalPayment, apiSessionToken);
        return null;
    }

}
