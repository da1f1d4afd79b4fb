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

    @PrimaryKey
    private long id = ID;
    private boolean protection;
    @SerializedName("widgets")
    private RealmList<WidgetUpdates> widgetUpdates;
    private AppPublishData appPublishData;

    /**
     * The stored status, detached from Realm, or an empty one before the first load.
     */
    public static RealmAppStatus getInstance() {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmAppStatus status = realm.where(RealmAppStatus.class).findFirst();
            return status == null ? new RealmAppStatus() : realm.copyFromRealm(status);
        } finally {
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
}
