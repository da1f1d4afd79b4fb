/*
 * Stores each video as a Realm object keyed by uid, and exposes only the title through a getter.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * A video of an aparat channel.
 */
public class RealmAparatItem extends RealmObject {

    /**
     * As the primary key, two videos with one uid map to one stored row.
     */
    @PrimaryKey
    private String uid;
    private String title;
    private int duration;

    public String getTitle() {
        return title;
    }

    /**
     * A channel's videos.
     */
    public static class RealmAparatItemsWrapper {

        private List<RealmAparatItem> videos;

        public List<RealmAparatItem> getVideos() {
            return videos;
        }
    }
}
