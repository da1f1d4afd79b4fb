package com.lannoren.appmakerstorenative.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end, until totalPagesCount pages are
 * loaded. In reverse mode the list starts at the last page and asks for the previous one when
 * scrolled near its start. Header rows (headersCount) are not counted as loaded items.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public static final int STARTING_PAGE_INDEX = 1;
    private static final int VISIBLE_THRESHOLD = 5;

    private RecyclerView.LayoutManager layoutManager;
    private int headersCount;
    private int totalPagesCount = STARTING_PAGE_INDEX;
    private boolean reverseMode;
    /** The page loaded last, 0 until the first page has come. */
    private int currentPage;
    private int previousItemsCount;
    private boolean loading;

    public abstract void onLoadMore(int page, int totalItemsCount);

    /** Starts counting again, for a list that is loaded anew. */
    public void init() {
        // Call this when the list is filled anew; otherwise the counts of the old list carry over.
        currentPage = 0;
        previousItemsCount = 0;
        loading = false;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public int getHeadersCount() {
        return headersCount;
    }

    public void setHeadersCount(int headersCount) {
        this.headersCount = headersCount;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public void setTotalPagesCount(int totalPagesCount) {
        this.totalPagesCount = totalPagesCount;
    }

    public boolean isReverseMode() {
        return reverseMode;
    }

    public void setReverseMode(boolean reverseMode) {
        this.reverseMode = reverseMode;
    }

    public boolean isAllDataLoaded() {
        int page = getCurrentPage();
        // With 3 pages going forward, everything is loaded once page 3 has been asked for. In
        // reverse, that is page 1.
        return reverseMode ? page <= STARTING_PAGE_INDEX : page >= totalPagesCount;
    }

    private int getCurrentPage() {
        if (currentPage == 0) {
            // Before any request, the page counted as shown is the first one, or the last one in
            // reverse mode.
            return reverseMode ? totalPagesCount : STARTING_PAGE_INDEX;
        }
        return currentPage;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Other layout managers never trigger loading.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int itemsCount = manager.getItemCount() - headersCount;
        // A request counts as done only when there are more items than when it was made.
        if (loading && itemsCount > previousItemsCount) {
            loading = false;
        }
        if (loading || isAllDataLoaded()) {
            return;
        }
        boolean nearEdge = reverseMode
                ? manager.findFirstVisibleItemPosition() - headersCount <= VISIBLE_THRESHOLD
                : manager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= manager.getItemCount();
        if (nearEdge) {
            // Steps one page from the current one, down in reverse mode.
            currentPage = getCurrentPage() + (reverseMode ? -1 : 1);
            previousItemsCount = itemsCount;
            loading = true;
            onLoadMore(currentPage, itemsCount);
        }
    }
}
