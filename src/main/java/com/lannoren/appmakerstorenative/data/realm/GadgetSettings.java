package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The settings a gadget carries in its "settings" object.
 */
public class GadgetSettings extends RealmObject {

    // Information gadget: search and tag filter, distance order, comments and ratings, "show more"
    // for nested search results, hidden child counts, server paging, and the rating star picture.
    @SerializedName("filter_active")
    private boolean filterActive;
    @SerializedName("location_filter")
    private boolean locationFilter;
    @SerializedName("comments_enabled")
    private boolean commentsEnabled;
    @SerializedName("show_more")
    private boolean showMore;
    @SerializedName("hide_qty")
    private boolean hideQty;
    private boolean pagination;
    @SerializedName("rating_image")
    private String ratingImage;

    public boolean isFilterActive() {
        return filterActive;
    }

    public boolean isLocationFilter() {
        return locationFilter;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public boolean isHideQty() {
        return hideQty;
    }

    public boolean isPagination() {
        return pagination;
    }

    public String getRatingImage() {
        return ratingImage;
    }
}
