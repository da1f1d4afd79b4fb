package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One option of a form editor select or multiselect field; its id is the value sent.
 */
public class FormEditorSelectOption extends RealmObject {

    /**
     * The value a chosen option sends; the title only serves the drop-down.
     */
    private long id;
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, which the drop-down shows, filters by and puts in the field when chosen.
     */
    @Override
    public String toString() {
        return title;
    }
}
