package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One condition of a conditional logic: the select or multiselect field it looks at, the option id
 * it compares with and how ("is", or anything else for "is not").
 */
public class Rules extends RealmObject {

    /**
     * field and input are both ids: the id of the select field and the id of the option compared
     * against it.
     */
    private long field;
    /**
     * Exactly "is" means equal; any other value means "is not".
     */
    private String operator;
    private long input;

    public long getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public long getInput() {
        return input;
    }
}
