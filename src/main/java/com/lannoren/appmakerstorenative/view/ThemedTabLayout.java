package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.utils.AppContentSettings;

/**
 * Tabs on the app's colour, the selected one in white with a white line under it.
 */
public class ThemedTabLayout extends TabLayout {

    public ThemedTabLayout(Context context) {
        this(context, null);
    }

    public ThemedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is read once, when the view is built; a later change in the settings needs a
        // new view.
        setBackgroundColor(AppContentSettings.getInstance().getBackgroundColor());
        // Unselected tabs light grey, the selected one white.
        setTabTextColors(Color.LTGRAY, Color.WHITE);
        setSelectedTabIndicatorColor(Color.WHITE);
    }
}
