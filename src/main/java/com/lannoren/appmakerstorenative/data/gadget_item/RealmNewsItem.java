package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A feed of a news gadget: its title and the URL of its RSS or Atom feed.
 */
public class RealmNewsItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getListTitle() {
        // Lists show the feed's title.
        return title;
    }
}
