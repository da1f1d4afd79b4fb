/*
 * Sends an entity built by the caller to add an item to a widget's take-away cart. The constructor
 * writes the current session token into that entity, so the caller's object is changed as a side
 * effect.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayAddToCartRequest extends RetrofitSpiceRequest<TakeAwayAddToCartResponse, LannorenApi> {

    private final long widgetId;
    private final TakeAwayAddToCartEntity request;

    public TakeAwayAddToCartRequest(long widgetId, TakeAwayAddToCartEntity request) {
        super(TakeAwayAddToCartResponse.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.request = request;
        request.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public TakeAwayAddToCartResponse loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // request.item must be set by the caller, because a null item throws here; an item that
        // has sub-products is flagged as new before it is sent.
        if (!ListUtils.isEmpty(request.item.subProductIds)) {
            request.item.isNew = true;
        }
        return
                getService().takeAwayAddToCart(widgetId, request);
    }
}
