package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A form editor gadget's conditional logics, one for each field that has rules.
 */
public class ConditionalLogicContainer extends RealmObject {

    /**
     * Starts empty, so one parsed from JSON without a "fields" key gives an empty list instead of
     * null.
     */
    @SerializedName("fields")
    private RealmList<ConditionalLogicFormEditor> conditionalLogicFormEditorArrayList = new RealmList<>();

    public RealmList<ConditionalLogicFormEditor> getConditionalLogicFormEditorArrayList() {
        return conditionalLogicFormEditorArrayList;
    }
}
