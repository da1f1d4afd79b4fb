package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * When a form editor field shows: its id is the field's, the action "show" or "hide" applies when
 * "any" or "all" of the rules hold.
 */
public class ConditionalLogicFormEditor extends RealmObject {

    /**
     * The id of the form field these rules control, not an id of its own.
     */
    private long id;
    @SerializedName("action_type")
    private String actionType;
    @SerializedName("logic_type")
    private String logicType;
    /**
     * "any" needs one rule to hold, "all" needs every one.
     */
    private RealmList<Rules> rules;

    public long getId() {
        return id;
    }

    public String getActionType() {
        return actionType;
    }

    public String getLogicType() {
        return logicType;
    }

    public RealmList<Rules> getRules() {
        return rules;
    }
}
