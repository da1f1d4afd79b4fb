package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.di.ApiComponent;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A gadget of the app: its key picks the screens that show it (GadgetLoader). Its items come as
 * raw JSON and are stored by RealmContentManager in the item class of the key.
 */
public class RealmGadget extends RealmObject {

    /**
     * One row per gadget id.
     */
    @PrimaryKey
    private long id;
    private String key;
    private String title;
    @SerializedName("updated_at")
    private String updatedAt;
    private int position;
    private Photo icon;
    private GadgetSettings settings;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;
    /**
     * Not stored in this row; RealmContentManager stores the items in the key's item class, so
     * only a freshly parsed gadget has them.
     */
    @Ignore
    private JsonArray items;
    @SerializedName("form_info")
    private Info formEditorInfo;
    @SerializedName("form_photo")
    private Photo formEditorPhoto;
    @SerializedName("conditional_logic")
    private ConditionalLogicContainer conditionalLogicContainer;
    @SerializedName("show_bottom_bar")
    private boolean showBottomBar;
    /** Events gadgets: how many of its events are new to this device. */
    private long eventsCount;

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getPosition() {
        return position;
    }

    public Photo getIcon() {
        return icon;
    }

    public GadgetSettings getSettings() {
        return settings;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    public JsonArray getItems() {
        return items;
    }

    /** A form editor's title and description. */
    public Info getFormEditorInfo() {
        return formEditorInfo;
    }

    /** The picture above a form editor's fields. */
    public Photo getFormEditorPhoto() {
        return formEditorPhoto;
    }

    /** A form editor's rules for showing its fields. */
    public ConditionalLogicContainer getConditionalLogicContainer() {
        return conditionalLogicContainer;
    }

    public boolean getShowBottomBar() {
        return showBottomBar;
    }

    // A gadget asked for one page of its items (information): the page count and the item count
    // of all pages.
    @SerializedName("total_pages")
    private int totalPagesCount;
    @SerializedName("total_items")
    private int totalItemsCount;

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    /**
     * The items as information items of this gadget, null without items.
     */
    public List<RealmInformationItem> getContentItems() {
        // Null, not empty, when there are no raw items, as for a gadget read back from Realm.
        if (items == null) {
            return null;
        }
        // Every item is read as an information item, whatever the gadget's key.
        List<RealmInformationItem> contentItems = new ArrayList<>();
        for (JsonElement item : items) {
            RealmInformationItem contentItem = ApiComponent.GSON.fromJson(item, RealmInformationItem.class);
            // Set by hand to tie each item to this gadget.
            contentItem.setGadgetId(id);
            contentItems.add(contentItem);
        }
        return contentItems;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }
}
