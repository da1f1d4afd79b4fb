/*
 * Both public methods look the bar up through getActionBar and do nothing when there is no bar.
 * That covers an activity that is not an AppCompatActivity and one with no support action bar.
 */
package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * The host activity's action bar, where it has one.
 */
public final class ActionBarUtils {

    private ActionBarUtils() {
    }

    public static void setTitle(Activity activity, String title) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public static void show(Activity activity, boolean show) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    private static ActionBar getActionBar(Activity activity) {
        // The framework's own getActionBar is never consulted, so any activity that is not an
        // AppCompatActivity counts as having no bar.
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }
}
