package com.lannoren.appmakerstorenative.gadgets.information.dataProvider;

import android.location.Location;
import android.view.Menu;

import com.lannoren.appmakerstorenative.gadgets.information.InformationDialogTagsFragment;

import java.util.ArrayList;

/**
 * Where an information level gets its rows: the category shown (0 on the root level), the search
 * text and the tag filter; load hands the rows to the callbacks.
 */
public abstract class BaseDataProvider {

    protected final long gadgetId;
    /**
     * Set to null by destroy, so subclasses must check it before handing over rows.
     */
    protected DataProviderCallbacks callbacks;
    protected final boolean isLocationFilter;
    protected final boolean isShowMore;
    protected long categoryId;

    private String filterString = "";
    /**
     * Null when the gadget has no tags, which means no tag filter.
     */
    private ArrayList<InformationDialogTagsFragment.Tag> tagsList;
    /** Checked tags match an item having any of them (OR) or all of them (AND). */
    private boolean selectedOrCondition = true;

    public BaseDataProvider(long gadgetId, DataProviderCallbacks callbacks, boolean isLocationFilter, boolean isShowMore) {
        this.gadgetId = gadgetId;
        this.callbacks = callbacks;
        this.isLocationFilter = isLocationFilter;
        this.isShowMore = isShowMore;
    }

    /** Loads the first page. */
    public void load() {
        // Same as load(null).
        load(null);
    }

    /** Loads the page (null: the first); providers without pages load everything. */
    public abstract void load(Integer page);

    public abstract void onLocationReady(Location currentLocation);

    /** Shows the menu items this provider serves. */
    public abstract void initMenu(Menu menu);

    public void destroy() {
        // After this, loads still in flight deliver nothing.
        callbacks = null;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        // Null is stored as "" so hasSearchQuery can trim without a null check.
        this.filterString = filterString == null ? "" : filterString;
    }

    public boolean hasSearchQuery() {
        // Whitespace alone, such as "  ", counts as no search.
        return filterString.trim().length() > 0;
    }

    public ArrayList<InformationDialogTagsFragment.Tag> getTagsList() {
        return tagsList;
    }

    public void setTagsList(ArrayList<InformationDialogTagsFragment.Tag> tagsList) {
        this.tagsList = tagsList;
    }

    /**
     * True only if at least one tag is checked. A null list or all tags unchecked means no
     * filtering.
     */
    public boolean hasCheckedTags() {
        if (tagsList != null) {
            for (InformationDialogTagsFragment.Tag tag : tagsList) {
                if (tag.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getSelectedOrCondition() {
        return selectedOrCondition;
    }

    public void setSelectedOrCondition(boolean selectedOrCondition) {
        this.selectedOrCondition = selectedOrCondition;
    }
}
