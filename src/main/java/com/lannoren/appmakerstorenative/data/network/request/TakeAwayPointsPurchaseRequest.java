/*
 * Asks the service to pay for a widget's take-away order with points, using the session token read
 * when the request is built.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayPointsPurchaseRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private String apiSessionToken;

    public TakeAwayPointsPurchaseRequest(Context context, long widgetId) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // setRetryPolicy is not called, so RoboSpice's default policy may resend this call after a
        // failure; the result is discarded and null is returned for Void.
        getService().takeAwayPointsPurchase(widgetId, apiSessionToken);
        return null;
    }

}
