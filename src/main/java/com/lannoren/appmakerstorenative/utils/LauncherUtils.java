package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that bring the app back to the front, e.g. from a notification.
 */
public class LauncherUtils {

    /**
     * The launcher's own intent for this app, so an open task comes to the front as it is.
     */
    public static Intent getLaunchIntent(Context context) {
        // Null when the package has no launcher activity; callers must check.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
