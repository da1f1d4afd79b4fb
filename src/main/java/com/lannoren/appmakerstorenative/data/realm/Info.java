package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A form editor gadget's heading: its title and an HTML description shown above the fields.
 */
public class Info extends RealmObject {

    private String title;
    /**
     * HTML, so it is rendered as markup, not shown as plain text.
     */
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
