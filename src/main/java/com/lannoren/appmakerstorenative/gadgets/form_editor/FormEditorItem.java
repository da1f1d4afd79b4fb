/*
 * Wraps one stored form field for the form screen. The getters from getId to
 * getFormEditorLocationList only read the wrapped field, while the remaining fields hold screen
 * state that other code sets and reads. The input, date and picture path have setters only, with
 * no getter here.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.view.View;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import java.util.HashMap;
import java.util.List;

import io.realm.RealmList;

/**
 * A form field on screen: the stored field with what the user entered, its view and whether the
 * conditional logic shows it. It starts shown, with no option chosen.
 */
public class FormEditorItem {

    /**
     * Final, so this screen state always belongs to the same stored field; every field setting is
     * read through it.
     */
    private final RealmFormEditorItem item;
    /**
     * A field counts as shown until the conditional logic hides it.
     */
    private boolean show = true;
    /**
     * Starts at the chooser's own id, which stands for nothing picked.
     */
    private long selected = FormEditorMainFragment.CHOOSER_ITEM_ID;
    /**
     * Starts empty; getMultiselect returns this same map, so callers can check options in place,
     * while setMultiselect replaces it whole.
     */
    private HashMap<Long, Boolean> multiselect = new HashMap<>();
    /**
     * The field's view on the form, null until set.
     */
    private View linearLayout;
    /**
     * The value typed into the field, set from outside.
     */
    private String input;
    private String date;
    private String imagePath;
    /**
     * Null until a place is set for the field.
     */
    private FormEditorLocation formEditorLocation;

    public FormEditorItem(RealmFormEditorItem item) {
        this.item = item;
    }

    public long getId() {
        return item.getId();
    }

    public String getType() {
        return item.getType();
    }

    public String getTitle() {
        return item.getTitle();
    }

    public String getTitleHelp() {
        return item.getTitleHelp();
    }

    public boolean isMandatory() {
        return item.isMandatory();
    }

    public boolean isKeepAfterSubmit() {
        return item.isKeepAfterSubmit();
    }

    public boolean isAddress() {
        return item.isAddress();
    }

    public boolean isSenderEmail() {
        return item.isSenderEmail();
    }

    public boolean isConditionalLogic() {
        return item.isConditionalLogic();
    }

    public RealmList<FormEditorSelectOption> getSelectOptions() {
        return item.getSelectOptions();
    }

    public List<FormEditorLocation> getFormEditorLocationList() {
        return item.getFormEditorLocationList();
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * The chosen option or place id, or CHOOSER_ITEM_ID when none is chosen.
     */
    public long getSelected() {
        return selected;
    }

    public void setSelected(long selected) {
        this.selected = selected;
    }

    /**
     * Each option id of a multiselect with whether it is checked.
     */
    public HashMap<Long, Boolean> getMultiselect() {
        return multiselect;
    }

    public void setMultiselect(HashMap<Long, Boolean> multiselect) {
        this.multiselect = multiselect;
    }

    public View getLinearLayout() {
        return linearLayout;
    }

    public void setLinearLayout(View linearLayout) {
        this.linearLayout = linearLayout;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public FormEditorLocation getFormEditorLocation() {
        return formEditorLocation;
    }

    public void setFormEditorLocation(FormEditorLocation formEditorLocation) {
        this.formEditorLocation = formEditorLocation;
    }
}
