package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The app's keys for outside services, as the backend gives them; the last one loaded is kept
 * for the app's run.
 */
public class AppCredentials {

    /**
     * Starts as an empty instance, so getInstance never returns null; only its fields may be null.
     */
    private static AppCredentials sCurrent = new AppCredentials();

    @SerializedName("facebook_app_id")
    public String facebookAppId;

    public static void update(AppCredentials credentials) {
        // A null load keeps the keys already held.
        if (credentials != null) {
            sCurrent = credentials;
        }
    }

    public static AppCredentials getInstance() {
        return sCurrent;
    }
}
