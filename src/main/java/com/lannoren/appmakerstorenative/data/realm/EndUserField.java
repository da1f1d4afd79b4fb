package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One of the end user's standard fields the app asks for ("login", "email", "phone", ...), and
 * whether it must be filled.
 */
public class EndUserField extends RealmObject {

    /**
     * Matched against fixed names such as "email"; not a label.
     */
    private String key;
    private boolean obligatory;

    public String getKey() {
        return key;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
