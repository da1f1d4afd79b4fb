package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * The date picker of the app's forms.
 */
public class CustomDatePicker extends DatePicker {

    /**
     * Only the constructor used when inflating from a layout is offered.
     */
    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
