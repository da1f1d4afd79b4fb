/*
 * Fetches a single take-away item by widget and item id from the service, with retrying turned off
 * so one failed attempt ends the request.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayItemRequest extends RetrofitSpiceRequest<RealmTakeAwayItem, LannorenApi> {

    private final long widgetId;
    private final long itemId;

    public TakeAwayItemRequest(long widgetId, long itemId) {
        super(RealmTakeAwayItem.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.itemId = itemId;
    }

    @Override public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().getTakeAwayGadgetItem(widgetId, itemId);
    }
}
