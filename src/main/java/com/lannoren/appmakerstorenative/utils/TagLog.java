package com.lannoren.appmakerstorenative.utils;

import android.util.Log;

/**
 * Debug logging tagged with the caller's class name.
 */
public final class TagLog {

    private TagLog() {
    }

    public static void d(Object caller, String message) {
        // The tag is the runtime class, so a subclass logs under its own name.
        Log.d(caller.getClass().getSimpleName(), message);
    }
}
