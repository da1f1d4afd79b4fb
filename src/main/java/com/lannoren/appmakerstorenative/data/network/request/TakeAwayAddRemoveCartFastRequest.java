/*
 * Builds one RoboSpice request that adds or removes a single product in the take-away cart by id,
 * with the isAdd flag choosing the service call. The session token is read once in the
 * constructor, so a token that changes later is not seen when the request runs.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayAddRemoveCartFastRequest extends RetrofitSpiceRequest<TakeAwayAddToCartResponse, LannorenApi> {

    private final long widgetId;
    private long productId;
    private final TakeAwayAddToCartEntity request;
    private boolean isAdd;

    public TakeAwayAddRemoveCartFastRequest(long widgetId, long productId, boolean isAdd) {
        super(TakeAwayAddToCartResponse.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.isAdd = isAdd;
        this.productId = productId;
        // The entity carries no item, only the session token; the product goes to the service as
        // productId.
        request = new TakeAwayAddToCartEntity();
        request.item = null;
        request.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public TakeAwayAddToCartResponse loadDataFromNetwork() throws Exception {
        // With a null retry policy RoboSpice stops after the first failed attempt instead of
        // retrying.
        setRetryPolicy(null);
        if (isAdd) {
            return getService().takeAwayAddToCartFast(widgetId, productId, request);
        } else {
            // Removal sends only the token string, not the entity.
            return getService().takeAwayRemoveFromCartFast(widgetId, productId, request.apiSessionToken);
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
