/*
 * Completes a take-away purchase with a Stripe token, sending it with the widget id and the
 * session token captured in the constructor.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayStripePurchaseRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private String stripeToken;
    private String apiSessionToken;

    public TakeAwayStripePurchaseRequest(long widgetId, String stripeToken) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.stripeToken = stripeToken;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Without a setRetryPolicy call, RoboSpice's default retry policy applies if this call
        // fails.
        getService().takeAwayStripePurchase(widgetId, stripeToken, apiSessionToken);
        return null;
    }

}
