/*
 * Loads app status, credentials, publish data and app content in one background request, stores
 * status and content in the default Realm, and returns the content. The status and content calls
 * must succeed for a result, while credential and publish-data failures are only printed. A device
 * id is sent only for users who are not authorized.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.app.Activity;

import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

import retrofit.RetrofitError;

/**
 * Request for getting app content
 * <p/>
 * Get app status and app content through this request
 */
public class AppContentRequest extends RetrofitSpiceRequest<RealmAppContent, LannorenApi> {

    private Activity context;

    public AppContentRequest(Activity context) {
        super(RealmAppContent.class, LannorenApi.class);
        this.context = context;
    }

    @Override
    public RealmAppContent loadDataFromNetwork() {
        setRetryPolicy(null);
        // Fetched first because the publish data is attached to this object, and it is stored
        // before the content call is made.
        RealmAppStatus appStatusRealm = getService().getAppStatusRequest();

        // A RetrofitError here is printed and swallowed, so AppCredentials.update is skipped and
        // the request goes on.
        try {
            AppCredentials.update(getService().getAppCredentials());
        } catch (RetrofitError e) {
            e.printStackTrace();
        }

        try {
            appStatusRealm.setAppPublishData(getService().getAppPublishData());
        } catch (RetrofitError e) {
            e.printStackTrace();
        }

        RealmContentManager realmContentManager = RealmContentManager.getInstance();
        Realm realm = Realm.getDefaultInstance();

        String deviceId = null;

        try {
            realmContentManager.updateAppStatus(realm, appStatusRealm);
            // Authorized users send a null device id; only anonymous users are identified by their
            // generated Android id.
            if (!UserToken.isAuthorized()) {
                deviceId = AndroidIdDeviceParameter.generateAndroidId(context);
            }
            RealmAppContent realmAppContent = getService().getAppContent(deviceId, "[]");
            realmContentManager.updateAppContent(realm, realmAppContent);

            return realmAppContent;
        } finally {
            realm.close();
        }
    }
}
