package com.lannoren.appmakerstorenative.gcm;

import android.content.Context;

/**
 * This device's push registration, as kept in the app's preferences.
 */
public final class DeviceRegister {

    /**
     * The preferences file and key the id is read from. An id written under other names is not
     * seen here, and reads as empty.
     */
    static final String PREFERENCES = "gcm";
    static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Only static methods; never instantiated.
     */
    private DeviceRegister() {
    }

    /**
     * The push registration id, or an empty string when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
