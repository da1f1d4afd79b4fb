package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a select field for its auto-complete drop-down, filtered by title; an option's
 * item id is the option's id.
 */
public class FormEditorSpinnerAdapter extends android.widget.ArrayAdapter<FormEditorSelectOption> {

    public FormEditorSpinnerAdapter(Context context, List<FormEditorSelectOption> options) {
        super(context, android.R.layout.simple_dropdown_item_1line,
                options == null ? new ArrayList<>() : new ArrayList<>(options));
    }

    @Override
    public long getItemId(int position) {
        // The option's own id, not its position, so it stays right while the list is filtered.
        return getItem(position).getId();
    }
}
