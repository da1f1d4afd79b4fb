package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The fields a take-away order asks for, in their order (e.g. "delivery_type").
 */
public class SettingsObligatoryFields extends RealmObject {

    /**
     * Field names are wrapped in RealmString, since Realm lists cannot hold bare strings.
     */
    private RealmList<RealmString> order;

    public RealmList<RealmString> getOrder() {
        return order;
    }
}
