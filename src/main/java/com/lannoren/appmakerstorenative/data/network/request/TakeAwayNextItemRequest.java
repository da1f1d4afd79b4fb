/*
 * Fetches the take-away item that follows or precedes a given item in a widget, as chosen by the
 * isNext flag, with retrying turned off.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayNextItemRequest extends RetrofitSpiceRequest<RealmTakeAwayItem, LannorenApi> {

    private final long widgetId;
    private final long itemId;
    private String sequenceType;

    public TakeAwayNextItemRequest(long widgetId, long itemId, boolean isNext) {
        super(RealmTakeAwayItem.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.itemId = itemId;
        // Reuses the "next" and "prev" strings defined in TakeAwayNextCategoryRequest, so both
        // requests send the same sequence values.
        this.sequenceType = isNext ? TakeAwayNextCategoryRequest.SEQUENCE_TYPE_NEXT : TakeAwayNextCategoryRequest.SEQUENCE_TYPE_PREV;
    }

    @Override public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().getTakeAwayNextItem(widgetId, itemId, sequenceType);
    }
}
