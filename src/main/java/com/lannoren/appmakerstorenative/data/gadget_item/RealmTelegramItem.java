package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A channel of a telegram gadget: its name and the URL of the channel's feed.
 */
public class RealmTelegramItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String channel;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    public String getChannel() {
        return channel;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getListTitle() {
        // Lists show the channel's name.
        return channel;
    }
}
