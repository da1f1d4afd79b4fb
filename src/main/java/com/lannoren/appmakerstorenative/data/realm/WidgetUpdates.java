/*
 * Holds one gadget's id and its change time. Two entries are equal only when both the id and
 * updatedAt match, so an entry whose time has changed no longer equals its older copy.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A gadget's id and the time it last changed, as the app status lists them.
 */
public class WidgetUpdates extends RealmObject {

    private long id;
    @SerializedName("updated_at")
    private String updatedAt;

    public long getId() {
        return id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WidgetUpdates)) {
            return false;
        }
        WidgetUpdates other = (WidgetUpdates) o;
        return id == other.id && (updatedAt == null ? other.updatedAt == null : updatedAt.equals(other.updatedAt));
    }

    /**
     * Hashes the id alone. This stays consistent with equals, because equal entries always share
     * an id. Entries that differ only in updatedAt share a hash and are told apart by equals.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
