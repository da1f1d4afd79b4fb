/*
 * Keeps the app-wide content as a single Realm row. The id is fixed at ID, so every copy shares
 * one primary key and the table can hold only one row. Colours and the light flag come from
 * snake_case JSON keys, and the gadget list comes from the widgets array.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The app's content: its look and its gadgets. One row, kept by
 * RealmContentManager.updateAppContent; the gadgets are stored as RealmGadget rows.
 */
public class RealmAppContent extends RealmObject {

    /**
     * This is also the default of every instance's id, so a freshly parsed copy already carries it
     * when the JSON has no id.
     */
    public static final long ID = 1;

    @PrimaryKey
    private long id = ID;
    private String title;
    @SerializedName("is_light")
    private boolean light;
    @SerializedName("background_color")
    private String backgroundColor;
    @SerializedName("secondary_background_color")
    private String secondaryBackgroundColor;
    @SerializedName("main_background_color")
    private String mainBackgroundColor;
    @SerializedName("secondary_main_background_color")
    private String secondaryMainBackgroundColor;
    @SerializedName("widgets")
    private RealmList<RealmGadget> gadgets;

    public String getTitle() {
        return title;
    }

    public boolean isLight() {
        return light;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getSecondaryBackgroundColor() {
        return secondaryBackgroundColor;
    }

    public String getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public String getSecondaryMainBackgroundColor() {
        return secondaryMainBackgroundColor;
    }

    public RealmList<RealmGadget> getGadgets() {
        return gadgets;
    }

    /**
     * Replaces the whole list reference; on a managed row this needs a write transaction.
     */
    public void setGadgets(RealmList<RealmGadget> gadgets) {
        this.gadgets = gadgets;
    }
}
