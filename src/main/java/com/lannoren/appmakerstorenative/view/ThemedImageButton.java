package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * An image button on the app's colour, darker while pressed, grey while disabled.
 */
public class ThemedImageButton extends AppCompatImageButton {

    public ThemedImageButton(Context context) {
        this(context, null);
    }

    public ThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pressed and disabled looks come from this state list; a background from XML is replaced.
        ViewCompat.setBackground(this, AppThemeUtils.INSTANCE.getStateListDrawable());
    }
}
