/*
 * Keeps the user's token in the user Realm and loads it once into a static cache, which every
 * later call to getStaticToken answers from. saveUserToken writes the row first and then updates
 * the cache. setStaticToken changes only the cache, so a value set there alone is gone at the next
 * start. isAuthorized treats a null token and an empty one the same way.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The logged-in user's token, stored in the user Realm and cached in memory.
 */
public class UserToken extends RealmObject {

    private static final long ID = 1;
    private static String sToken;
    /**
     * Tracked apart from sToken because null is a valid loaded value meaning no user. Without this
     * flag, every call made while logged out would query Realm again.
     */
    private static boolean sLoaded;

    @PrimaryKey
    private long id = ID;
    private String token;

    public static synchronized String getStaticToken() {
        if (!sLoaded) {
            Realm realm = RealmUtils.getUserRealm();
            try {
                UserToken stored = realm.where(UserToken.class).findFirst();
                sToken = stored == null ? null : stored.token;
            } finally {
                realm.close();
            }
            sLoaded = true;
        }
        return sToken;
    }

    public static synchronized void setStaticToken(String token) {
        sToken = token;
        sLoaded = true;
    }

    /**
     * Stores the token for later starts; a null token logs the user out.
     */
    public static void saveUserToken(final String token) {
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(r -> {
                UserToken userToken = new UserToken();
                userToken.token = token;
                r.copyToRealmOrUpdate(userToken);
            });
        } finally {
            realm.close();
        }
        setStaticToken(token);
    }

    public static boolean isAuthorized() {
        return !TextUtils.isEmpty(getStaticToken());
    }
}
