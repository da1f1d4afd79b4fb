package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.utils.RfcDateTimeParser;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An event of an events gadget: what, where and when, whether attendees are invited at once, and
 * how many attend.
 */
public class RealmEventsItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    private String address;
    /** RFC 3339, e.g. "2027-04-10T10:00:00Z". */
    @SerializedName("start_at")
    private String startAt;
    /**
     * Read from "auto_approve"; false when the JSON lacks it.
     */
    @SerializedName("auto_approve")
    private boolean autoApprove;
    @SerializedName("attends_count")
    private int attendsCount;
    private Photo photo;

    @Override
    public long getId() {
        return id;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getStartAt() {
        return startAt;
    }

    /** The start in milliseconds, 0 when it is missing or unreadable. */
    public long getStartAtMillis() {
        // A null or unreadable startAt gives 0, so such events sort before any dated one.
        Date date = RfcDateTimeParser.parseDateString(startAt);
        return date == null ? 0 : date.getTime();
    }

    public boolean isAutoApprove() {
        return autoApprove;
    }

    public int getAttendsCount() {
        return attendsCount;
    }

    public Photo getPhoto() {
        return photo;
    }

    /** Deletes the stored event with its photo. */
    public void deleteCascade() {
        // An unmanaged photo has no stored row, and deleteFromRealm works only on managed objects.
        if (photo != null && photo.isManaged()) {
            photo.deleteFromRealm();
        }
        // The event goes last, because after deleteFromRealm its fields, the photo link included,
        // can no longer be read.
        deleteFromRealm();
    }

    @Override
    public String getListTitle() {
        // Lists show the event's name.
        return name;
    }
}
