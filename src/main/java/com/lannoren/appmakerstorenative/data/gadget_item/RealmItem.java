package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * A gadget item, known by its id.
 */
public interface RealmItem {
    /**
     * The id the gadget's items are told apart by.
     */
    long getId();
}
