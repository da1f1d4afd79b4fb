package com.lannoren.appmakerstorenative.gadgets.form_editor;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A field value kept after a form is sent, for the field's keep-after-submit option: one row for
 * each gadget, user token and field.
 */
public class FormEditorItemKeep extends RealmObject {

    @PrimaryKey
    private String id;
    private long gadgetId;
    private String token;
    private long fieldId;
    private String type;
    private String value;

    /**
     * Realm needs a public no-argument constructor.
     */
    public FormEditorItemKeep() {
    }

    public FormEditorItemKeep(long gadgetId, String token, long fieldId, String type, String value) {
        // One key per gadget, token and field, e.g. gadget 5, token abc, field 12 give 5/abc/12. A
        // null token is written as the text null.
        this.id = gadgetId + "/" + token + "/" + fieldId;
        this.gadgetId = gadgetId;
        this.token = token;
        this.fieldId = fieldId;
        this.type = type;
        this.value = value;
    }

    public long getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }
}
