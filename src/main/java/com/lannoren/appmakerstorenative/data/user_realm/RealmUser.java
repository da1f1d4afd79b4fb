/*
 * Maps the end user's JSON onto a Realm model that lives in the user Realm. getUser and updateUser
 * each open that Realm and close it in a finally block. getUser returns a detached copy, so
 * callers can still read it after the Realm is closed. updateUser deletes every stored user before
 * copying in the new one, so writes through it leave at most one row. isUserTeamMember goes
 * through getUser, which means it opens the Realm and copies the whole user on every call.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The logged-in end user, kept in the user Realm.
 */
public class RealmUser extends RealmObject {

    @PrimaryKey
    private long id;
    private String token;
    @SerializedName("team_member")
    private boolean teamMember;
    private String login;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String phone;
    private String city;
    private String zip;
    private String address;
    @SerializedName("contact_email")
    private String contactEmail;
    private Photo avatar;
    /** Null when the user has not said. */
    private Boolean female;
    /** Epoch milliseconds of the "birthdate" the backend sends, 0 when none (RealmUserDeserializer). */
    private long birth;
    @SerializedName("country_id")
    private long countryId;
    @SerializedName("country_name")
    private String countryName;
    /**
     * Starts as an empty list, so a user made with the default constructor has a list to add to
     * instead of null.
     */
    @SerializedName("custom_fields")
    private RealmList<EndUserCustomField> customFields = new RealmList<>();
    /** The linked social accounts; only as loaded from the backend, not stored. */
    @Ignore
    @SerializedName("social_models")
    private List<SocialModel> socialModelsList;
    /** True while the user's phone still waits for its SMS confirmation. */
    @SerializedName("sms_confirmation")
    private boolean smsConfirmation;
    @SerializedName("locations_count")
    private int locationsCount;
    @SerializedName("total_points")
    private int totalPoints;

    /**
     * The stored user, detached from Realm, or null when nobody is logged in.
     */
    public static RealmUser getUser() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            RealmUser user = realm.where(RealmUser.class).findFirst();
            // copyFromRealm returns an unmanaged copy. The managed result of findFirst becomes
            // invalid once the Realm closes below, and reading it after that would throw.
            return user == null ? null : realm.copyFromRealm(user);
        } finally {
            // Closed in finally, so the instance obtained above is released even if the query
            // throws.
            realm.close();
        }
    }

    /**
     * Replaces the stored user with this one; null removes it.
     */
    public static void updateUser(final RealmUser user) {
        Realm realm = RealmUtils.getUserRealm();
        try {
            // The delete and the copy run in one transaction. If the lambda throws, the
            // transaction is cancelled and the previous user stays stored.
            realm.executeTransaction(r -> {
                // Clearing the table first means copyToRealm never meets an existing primary key,
                // and no two users are ever kept. When user is null, the table is simply left
                // empty.
                r.delete(RealmUser.class);
                if (user != null) {
                    // copyToRealm stores a copy. The caller's object stays unmanaged, so later
                    // changes to it are not saved.
                    r.copyToRealm(user);
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Returns false when nobody is logged in.
     */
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

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getAddress() {
        return address;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public Photo getAvatar() {
        return avatar;
    }

    public Boolean isFemale() {
        return female;
    }

    public long getBirth() {
        return birth;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public RealmList<EndUserCustomField> getCustomFields() {
        return customFields;
    }

    public List<SocialModel> getSocialModelsList() {
        return socialModelsList;
    }

    public boolean isSmsConfirmation() {
        return smsConfirmation;
    }

    public int getLocationsCount() {
        return locationsCount;
    }

    public int getTotalPoints() {
        return totalPoints;
    }
}
