package com.lannoren.appmakerstorenative.data.entity.program;

/**
 * An element of a program step's form.
 */
public class FormElement {

    /**
     * Gson leaves it 0 when the JSON has no id.
     */
    public long id;
}
