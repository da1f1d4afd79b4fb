package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A long wrapped for Realm lists, which hold objects only. Gson reads a bare JSON number into it
 * through the adapter registered in ApiComponent.
 */
public class RealmLong extends RealmObject {

    private long value;

    public RealmLong() {
    }

    public RealmLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
