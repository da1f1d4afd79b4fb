package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A rating of an information article, from 1 to 5 stars with an optional comment; one that is
 * not approved yet waits for moderation and is not among the article's ratings.
 */
public class InfoRating extends RealmObject {

    private long id;
    /**
     * The rated article's id; the rating's own id is id.
     */
    @SerializedName("item_id")
    private long itemId;
    private int rating;
    private String comment;
    /**
     * Kept as the string the server sends; not parsed here.
     */
    @SerializedName("created_at")
    private String createdAt;
    private boolean approved;

    public long getId() {
        return id;
    }

    public long getItemId() {
        return itemId;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isApproved() {
        return approved;
    }
}
