/*
 * Loads a widget's current take-away cart as an order object, identified by the session token
 * taken at construction, with retrying turned off.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayShowCartItemsRequest extends RetrofitSpiceRequest<TakeAwayOrder, LannorenApi> {

    private final long widgetId;
    private String apiSessionToken;

    public TakeAwayShowCartItemsRequest(long widgetId) {
        super(TakeAwayOrder.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public TakeAwayOrder loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().takeAwayShowCartItems(widgetId, apiSessionToken);
    }

    @Override
    public int getPriority() {
        return 100;
    }
}
