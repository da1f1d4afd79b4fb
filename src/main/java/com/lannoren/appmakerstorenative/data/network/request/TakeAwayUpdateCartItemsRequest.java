/*
 * Sends an update entity built by the caller for a widget's take-away cart. The constructor writes
 * the current session token into that entity, changing the caller's object.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayUpdateCartItemsRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private TakeAwayUpdateCartEntity entity;

    public TakeAwayUpdateCartItemsRequest(long widgetId, TakeAwayUpdateCartEntity entity) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.entity = entity;
        this.entity.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // The service call's return value is passed through as the Void result, with retrying
        // switched off so one failure ends the request.
        return getService().takeAwayUpdateCartItems(widgetId, entity);
    }
}
