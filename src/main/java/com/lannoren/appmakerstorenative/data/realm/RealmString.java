package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A string wrapped for Realm lists, which hold objects only. Gson reads a bare JSON string into it
 * through the adapter registered in ApiComponent.
 */
public class RealmString extends RealmObject {

    private String value;

    /**
     * Realm needs this public no-argument constructor to create managed instances.
     */
    public RealmString() {
    }

    public RealmString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
