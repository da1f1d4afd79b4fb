/*
 * Hands out the installation's cart token. The first call makes a random UUID and stores it in the
 * single row with id 1, and later calls return the stored value unchanged.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The token by which the backend knows this installation's cart: made once and kept in the user
 * Realm.
 */
public class SessionToken extends RealmObject {

    /**
     * A fixed key, so the token always lives in the same row and copyToRealmOrUpdate overwrites
     * that row instead of adding another.
     */
    private static final long ID = 1;

    @PrimaryKey
    private long id = ID;
    private String token;

    public static String getSessionToken() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            SessionToken stored = realm.where(SessionToken.class).findFirst();
            if (stored != null) {
                return stored.token;
            }
            SessionToken sessionToken = new SessionToken();
            sessionToken.token = UUID.randomUUID().toString();
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(sessionToken));
            return sessionToken.token;
        } finally {
            realm.close();
        }
    }
}
