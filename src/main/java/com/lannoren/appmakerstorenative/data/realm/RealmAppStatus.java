package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The app's status: access rules and the gadgets with the time each last changed. One row, kept
 * by RealmContentManager.updateAppStatus.
 */
public class RealmAppStatus extends RealmObject {

    public static final long ID = 1;

    /**
     * Defaults to ID, so a parsed status gets the fixed key of the single row.
     */
    @PrimaryKey
    private long id = ID;
    private boolean protection;
    @SerializedName("widgets")
    private RealmList<WidgetUpdates> widgetUpdates;
    private AppPublishData appPublishData;
    @SerializedName("can_register")
    private boolean canRegister;
    @SerializedName("privacy_policy_text")
    private String privacyPolicyText;
    @SerializedName("renew_password_by_sms")
    private boolean renewPasswordBySms;
    @SerializedName("end_user_fields")
    private RealmList<EndUserField> endUserFields;
    @SerializedName("custom_fields")
    private RealmList<EndUserCustomField> customFields;

    /**
     * The stored status, detached from Realm, or an empty one before the first load.
     */
    public static RealmAppStatus getInstance() {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmAppStatus status = realm.where(RealmAppStatus.class).findFirst();
            // Copied out before the Realm closes, since a managed object can't be read after that.
            // The empty one has every flag false and its lists null.
            return status == null ? new RealmAppStatus() : realm.copyFromRealm(status);
        } finally {
            // Closed on every path: each getDefaultInstance must be matched by a close, or the
            // Realm stays open.
            realm.close();
        }
    }

    public boolean isProtection() {
        return protection;
    }

    public RealmList<WidgetUpdates> getWidgetUpdates() {
        return widgetUpdates;
    }

    public AppPublishData getAppPublishData() {
        return appPublishData;
    }

    public void setAppPublishData(AppPublishData appPublishData) {
        this.appPublishData = appPublishData;
    }

    /** Whether end users may sign up themselves. */
    public boolean getCanRegister() {
        return canRegister;
    }

    /** The privacy policy a new user must accept; empty when there is none. */
    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }

    public boolean isRenewPasswordBySms() {
        return renewPasswordBySms;
    }

    /** The standard fields of the end user's profile the app asks for. */
    public RealmList<EndUserField> getEndUserFields() {
        return endUserFields;
    }

    /**
     * Definitions only, with titles and obligatory flags; a user's values live in the user's own
     * copies.
     */
    public RealmList<EndUserCustomField> getCustomFields() {
        return customFields;
    }
}
