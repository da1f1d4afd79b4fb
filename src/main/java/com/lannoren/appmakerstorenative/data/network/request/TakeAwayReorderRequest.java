/*
 * Asks the service to repeat a past take-away order by id and returns the resulting order. The
 * body is a JSON object built once in the constructor and holds only the session token, under the
 * key api_session_token.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayReorderRequest extends RetrofitSpiceRequest<TakeAwayOrder, LannorenApi> {
    private long widgetId;

    private long orderId;
    private JsonObject jsonObject;

    public TakeAwayReorderRequest(long widgetId, long orderId) {
        super(TakeAwayOrder.class, LannorenApi.class);
        this.orderId = orderId;
        this.widgetId = widgetId;
        jsonObject = new JsonObject();
        jsonObject.addProperty("api_session_token",SessionToken.getSessionToken());
    }

    @Override
    public TakeAwayOrder loadDataFromNetwork() throws Exception {
        // With retrying off, one failed attempt ends the request.
        setRetryPolicy(null);
        return getService().takeAwayReorder(widgetId, orderId, jsonObject);
    }
}
