package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent to the backend for users who are not logged in.
 */
public final class AndroidIdDeviceParameter {

    private AndroidIdDeviceParameter() {
    }

    public static String generateAndroidId(Context context) {
        // Null when the setting is missing. Since Android 8 the value differs by signing key and
        // user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
