package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * A gadget item as a plain list shows it.
 */
public interface RealmListItem {
    /**
     * The text a plain list row shows.
     */
    String getListTitle();
}
