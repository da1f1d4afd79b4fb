/*
 * Fetches one take-away category by widget and category id, straight from the service with no
 * local cache.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayCategoryRequest extends RetrofitSpiceRequest<RealmTakeAwayItem, LannorenApi> {

    private final long widgetId;
    private final long categoryId;

    public TakeAwayCategoryRequest(long widgetId, long categoryId) {
        super(RealmTakeAwayItem.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.categoryId = categoryId;
    }

    @Override public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        // With the retry policy cleared, a failed fetch is reported after one attempt rather than
        // retried.
        setRetryPolicy(null);
        return getService().getTakeAwayCategoryById(widgetId, categoryId);
    }
}
