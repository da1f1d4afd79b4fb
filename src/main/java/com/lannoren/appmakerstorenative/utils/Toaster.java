/*
 * Short, long and error toasts can each be built from a string resource or from plain text. All of
 * them end in show, which drops the toast when the context or the text is null. Error toasts are
 * long toasts.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts, ignoring a context that is already gone.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void showShort(Context context, int resId) {
        // The context is checked here too, because the resource has to be resolved through the
        // context before show can check it.
        if (context != null) {
            show(context, context.getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId), Toast.LENGTH_LONG);
        }
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showError(Context context, int resId) {
        showLong(context, resId);
    }

    public static void showError(Context context, String text) {
        showLong(context, text);
    }

    /**
     * A null text is also dropped, so a missing message produces no toast.
     */
    private static void show(Context context, String text, int duration) {
        if (context != null && text != null) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
