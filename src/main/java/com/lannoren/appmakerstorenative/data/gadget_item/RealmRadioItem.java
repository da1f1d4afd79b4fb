package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One station of the radio gadget: its title and the URL of its audio stream.
 */
public class RealmRadioItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getListTitle() {
        // Lists show the station's title.
        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
