/*
 * The button themes itself when it is created: the rounded background comes from AppThemeUtils and
 * the text is white. Both are set after super, so they override any background or text colour
 * given in XML.
 */
package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * A button in the app's colours: rounded, the app's colour, white text.
 */
public class ThemedButton extends AppCompatButton {

    public ThemedButton(Context context) {
        // Chains to the XML constructor so that buttons built in code get the same look.
        this(context, null);
    }

    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setBackground(this, AppThemeUtils.INSTANCE.getRoundedButtonDrawable(context));
        setTextColor(Color.WHITE);
    }
}
