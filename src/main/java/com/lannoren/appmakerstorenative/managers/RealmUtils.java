package com.lannoren.appmakerstorenative.managers;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The user's data (token, session, profile) lives in a Realm of its own, apart from the app
 * content in the default Realm.
 */
public final class RealmUtils {

    private static final RealmConfiguration USER_CONFIGURATION = new RealmConfiguration.Builder()
            .name("user.realm")
            .deleteRealmIfMigrationNeeded()
            .build();

    private RealmUtils() {
    }

    /**
     * A new instance of the user Realm: the caller closes it.
     */
    public static Realm getUserRealm() {
        // Realm instances are tied to the thread that opened them, so the instance is closed on
        // that thread.
        return Realm.getInstance(USER_CONFIGURATION);
    }
}
