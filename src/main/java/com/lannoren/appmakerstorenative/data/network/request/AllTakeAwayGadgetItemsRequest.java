/*
 * Fetches one page of takeaway gadget items through LannorenApi, passing the caller's page number,
 * a fixed page size and a search query, and returns the wrapper the service builds.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Get all takeaway items request
 */
public class AllTakeAwayGadgetItemsRequest extends RetrofitSpiceRequest<RealmTakeAwayItem.TakeAwayGadgetItemWrapper, LannorenApi> {

    /**
     * Sent as the page size on every call, so callers choose only which page to load, never how
     * many items it holds.
     */
    private static final int ITEMS_PER_PAGE = 10;

    private int page;
    private String searchQuery;

    public AllTakeAwayGadgetItemsRequest(int page, String searchQuery) {
        super(RealmTakeAwayItem.TakeAwayGadgetItemWrapper.class, LannorenApi.class);
        this.page = page;
        this.searchQuery = searchQuery;
    }

    @Override
    public RealmTakeAwayItem.TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        // With no retry policy, RoboSpice reports a failed call once instead of repeating it.
        setRetryPolicy(null);
        return getService().getTakeAwayGadgetItems(page, ITEMS_PER_PAGE, searchQuery);
    }

}
