package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A field the app owner added to the end user's profile: in the status its title and whether it
 * must be filled, in a user its value.
 */
public class EndUserCustomField extends RealmObject {

    /**
     * The same id links a user's value to the status field that defines it.
     */
    private long id;
    private String title;
    private boolean obligatory;
    private String value;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isObligatory() {
        return obligatory;
    }

    public String getValue() {
        return value;
    }
}
