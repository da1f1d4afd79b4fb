package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The settings a gadget carries in its "settings" object.
 */
public class GadgetSettings extends RealmObject {

    /** Events: no attend step (and so no refusing); the calendar item shows at once. */
    @SerializedName("hide_attend_button")
    private boolean hideAttendButton;
    /** Events: the detail lists every attendee instead of this device's requests. */
    @SerializedName("show_all_users")
    private boolean showAllUsers;

    public boolean isHideAttendButton() {
        return hideAttendButton;
    }

    public boolean isShowAllUsers() {
        return showAllUsers;
    }
}
