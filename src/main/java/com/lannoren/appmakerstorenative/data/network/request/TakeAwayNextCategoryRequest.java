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
        // Pages are computed with 20 items each, plus one. Example: 45 items give 45/20+1 = 3;
        // exactly 40 also gives 3, so a full last page adds an empty extra page. Null from the
        // service throws here.
        takeAwayNextCategoryItems.setTotalPagesCount((takeAwayNextCategoryItems.getItemsCount() / TakeAwayGadgetItemsRequest.ITEMS_PER_PAGE) + 1);
        return takeAwayNextCategoryItems;
    }
}
