/*
 * Fetches one page of take-away gadget entries for a widget, optionally inside a category and
 * filtered by search text. The constructors turn a blank search and a zero category into null, and
 * loadDataFromNetwork derives the search level from whether a query is kept.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayGadgetItemsRequest extends RetrofitSpiceRequest<RealmTakeAwayItem.TakeAwayGadgetItemWrapper, LannorenApi> {

    public static final int ITEMS_PER_PAGE = 20;
    public static final String SHOW_ONLY_CATEGORIES = "categories";
    public static final String SHOW_ONLY_ITEMS = "items";

    private long widgetId;
    private int page;
    private Integer itemsCount;
    private String searchQuery;
    private String elementType;
    private Long categoryId;

    /**
     * The page size defaults to ITEMS_PER_PAGE (20), and an empty or null searchQuery leaves the
     * field null.
     */
    public TakeAwayGadgetItemsRequest(long widgetId, Long categoryId, int page, String searchQuery, String elementType) {
        super(RealmTakeAwayItem.TakeAwayGadgetItemWrapper.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.page = page;
        if (!TextUtils.isEmpty(searchQuery)) {
            this.searchQuery = searchQuery;
        }
        this.elementType = elementType;
        // Both null and 0 leave categoryId null; for example 0L is dropped and 12L is kept.
        if (categoryId != null && categoryId != 0L) this.categoryId = categoryId;
        this.itemsCount = ITEMS_PER_PAGE;
    }

    /**
     * Works like the first constructor with no search, then replaces the 20-item page size with
     * count.
     */
    public TakeAwayGadgetItemsRequest(long widgetId, Long categoryId, int count, int page, String elementType) {
        this(widgetId, categoryId, page, null, elementType);
        this.itemsCount = count;
    }

    @Override
    public RealmTakeAwayItem.TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // "all_levels" is sent only with a non-empty query; without one, both search arguments are
        // null.
        String searchLevel = TextUtils.isEmpty(searchQuery) ? null : "all_levels";
        return getService().getTakeAwayGadgetItems(widgetId, categoryId, page, itemsCount, searchQuery, searchLevel, elementType);
    }
}
