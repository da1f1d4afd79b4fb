package com.lannoren.appmakerstorenative.data.user_realm;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The logged-in end user, kept in the user Realm.
 */
public class RealmUser extends RealmObject {

    @PrimaryKey
    private long id;
    private String token;
    private boolean teamMember;
    private String login;
    private String email;

    /**
     * The stored user, detached from Realm, or null when nobody is logged in.
     */
    public static RealmUser getUser() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            RealmUser user = realm.where(RealmUser.class).findFirst();
            return user == null ? null : realm.copyFromRealm(user);
        } finally {
            realm.close();
        }
    }

    /**
     * Replaces the stored user with this one; null removes it.
     */
    public static void updateUser(final RealmUser user) {
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(r -> {
                r.delete(RealmUser.class);
                if (user != null) {
                    r.copyToRealm(user);
                }
            });
        } finally {
            realm.close();
        }
    }

    public static boolean isUserTeamMember() {
        RealmUser user = getUser();
        return user != null && user.teamMember;
    }

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }
}
