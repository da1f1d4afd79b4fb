/*
 * Describes one form field as a Realm object. Gson maps the snake_case JSON keys onto the Java
 * fields, and reading through getters is the only access, since no setters exist. Unlike most
 * gadget items here, it has no primary key.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A field of a form editor gadget, in the gadget's order: its type (input, textarea, select,
 * multiselect, dateselect, image, location), texts, checks and, by type, its options or places.
 */
public class RealmFormEditorItem extends RealmObject {

    /**
     * Not annotated as a primary key, so Realm does not enforce unique ids and stored copies are
     * not merged by id.
     */
    private long id;
    private long gadgetId;
    private String type;
    private String title;
    @SerializedName("title_help")
    private String titleHelp;
    @SerializedName("is_mandatory")
    private boolean mandatory;
    @SerializedName("keep_after_submit")
    private boolean keepAfterSubmit;
    @SerializedName("is_address")
    private boolean address;
    @SerializedName("is_sender_email")
    private boolean senderEmail;
    @SerializedName("conditional_logic")
    private boolean conditionalLogic;
    /**
     * Starts null, unlike formEditorLocationList. When the JSON has no options key,
     * getSelectOptions returns null, so callers must check it.
     */
    @SerializedName("options")
    private RealmList<FormEditorSelectOption> selectOptions;
    /**
     * Starts as an empty list, so a field whose JSON lacks locations yields an empty list rather
     * than null. An explicit null in the JSON still replaces it.
     */
    @SerializedName("locations")
    private RealmList<FormEditorLocation> formEditorLocationList = new RealmList<>();

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleHelp() {
        return titleHelp;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isKeepAfterSubmit() {
        return keepAfterSubmit;
    }

    public boolean isAddress() {
        return address;
    }

    public boolean isSenderEmail() {
        return senderEmail;
    }

    public boolean isConditionalLogic() {
        return conditionalLogic;
    }

    public RealmList<FormEditorSelectOption> getSelectOptions() {
        return selectOptions;
    }

    public RealmList<FormEditorLocation> getFormEditorLocationList() {
        return formEditorLocationList;
    }
}
