/*
 * Keeps one feed entry both as a Realm row and as a Parcelable. writeToParcel and the Parcel
 * constructor move the same thirteen fields in the same order, and CREATOR rebuilds the entry from
 * a parcel as a new plain object that is not attached to any Realm. gadgetId and parentId are the
 * two keys that tie an entry to its gadget and feed item. Every other field is feed text that the
 * setters fill and the getters hand back.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * One entry of an RSS or Atom feed, cached per gadget and per feed item (parentId); parcelled so
 * the article screen keeps it in its arguments.
 */
public class RssItem extends RealmObject implements Parcelable {

    private long gadgetId;
    private long parentId;
    private String title;
    private String description;
    private String content;
    private String contentType;
    private String contentUrl;
    private String link;
    private String urlImage;
    /**
     * pubDate holds the date as text, and pubDateMillis holds it as a long beside it.
     * pubDateMillis stays 0 until setPubDateMillis is called.
     */
    private String pubDate;
    private long pubDateMillis;
    private String enclosureType;
    private String enclosureUrl;

    /**
     * Realm needs a public constructor with no arguments for its model classes, and it creates
     * instances through this one.
     */
    public RssItem() {
    }

    /**
     * Reads back the fields in exactly the order writeToParcel writes them: two longs, eight
     * strings, a long, then two strings. If one side's order changes without the other, every
     * later field is read from the wrong slot. A null string survives the round trip, because
     * readString returns null where writeString wrote null.
     */
    protected RssItem(Parcel in) {
        gadgetId = in.readLong();
        parentId = in.readLong();
        title = in.readString();
        description = in.readString();
        content = in.readString();
        contentType = in.readString();
        contentUrl = in.readString();
        link = in.readString();
        urlImage = in.readString();
        pubDate = in.readString();
        pubDateMillis = in.readLong();
        enclosureType = in.readString();
        enclosureUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(gadgetId);
        dest.writeLong(parentId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(content);
        dest.writeString(contentType);
        dest.writeString(contentUrl);
        dest.writeString(link);
        dest.writeString(urlImage);
        dest.writeString(pubDate);
        dest.writeLong(pubDateMillis);
        dest.writeString(enclosureType);
        dest.writeString(enclosureUrl);
    }

    /**
     * Returns 0 because the parcel carries only longs and strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when it unparcels an RssItem, for example from
     * a screen's arguments.
     */
    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            return new RssItem(in);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };

    public long getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public long getPubDateMillis() {
        return pubDateMillis;
    }

    public void setPubDateMillis(long pubDateMillis) {
        this.pubDateMillis = pubDateMillis;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public void setEnclosureUrl(String enclosureUrl) {
        this.enclosureUrl = enclosureUrl;
    }
}
