package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * The currency a gadget prices in, by its code (e.g. "EUR").
 */
public class Currency extends RealmObject {

    /**
     * A code such as "EUR", not a symbol.
     */
    private String code;

    public String getCode() {
        return code;
    }
}
