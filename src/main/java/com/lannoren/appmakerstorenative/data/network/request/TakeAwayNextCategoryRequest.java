package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Spice request for the category next to or before a given one.
 */
public class TakeAwayNextCategoryRequest extends RetrofitSpiceRequest<RealmTakeAwayItem, LannorenApi> {

    public static String SEQUENCE_TYPE_NEXT = "next";
    public static String SEQUENCE_TYPE_PREV = "prev";

    private final long widgetId;
    private final long categoryId;

    private String sequenceType;


    public TakeAwayNextCategoryRequest(long widgetId, long categoryId, boolean isNext) {
        super(RealmTakeAwayItem.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.categoryId = categoryId;
        this.sequenceType = isNext ? SEQUENCE_TYPE_NEXT : SEQUENCE_TYPE_PREV;
    }

    @Override public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        RealmTakeAwayItem takeAwayNextCategoryItems = getService().getTakeAwayNextCategoryItems(widgetId, categoryId, sequenceType);
        // Pages of 20 items each, rounded up: 45 items give 3 pages, exactly 40 give 2. An empty
        // category keeps one page, as a list opened from its end asks for page totalPagesCount.
        // Null from the service throws here.
        int perPage = TakeAwayGadgetItemsRequest.ITEMS_PER_PAGE;
        takeAwayNextCategoryItems.setTotalPagesCount(Math.max(1, (takeAwayNextCategoryItems.getItemsCount() + perPage - 1) / perPage));
        return takeAwayNextCategoryItems;
    }
}
