package com.lannoren.appmakerstorenative.data.entity.program;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A step of a program, with the elements of its form.
 */
public class Step {

    public long id;
    public String title;
    @SerializedName("form_elements")
    public List<FormElement> formElements;
}
