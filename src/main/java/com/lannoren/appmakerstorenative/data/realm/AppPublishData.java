package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * What the store listing of the Android build says: its name and version.
 */
public class AppPublishData extends RealmObject {

    /**
     * Read-only here: Gson and Realm fill the fields, and there are no setters.
     */
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
