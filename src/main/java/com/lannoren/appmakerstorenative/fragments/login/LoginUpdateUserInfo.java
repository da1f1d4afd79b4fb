package com.lannoren.appmakerstorenative.fragments.login;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Refreshes the stored user from the backend, when a user is logged in.
 */
public class LoginUpdateUserInfo {

    private final Context mContext;
    private final SpiceManager mSpiceManager;

    public LoginUpdateUserInfo(Context context, SpiceManager spiceManager) {
        mContext = context;
        mSpiceManager = spiceManager;
    }

    /**
     * Runs in the background and stores the user it gets, so readers of the user Realm see it.
     */
    public void updateUserFromServer() {
        if (mContext == null || !UserToken.isAuthorized()) {
            return;
        }
        mSpiceManager.execute(new RetrofitSpiceRequest<RealmUser, LannorenApi>(RealmUser.class, LannorenApi.class) {
            @Override
            public RealmUser loadDataFromNetwork() {
                RealmUser user = getService().getLoginUserItem();
                RealmUser.updateUser(user);
                return user;
            }
        }, null);
    }
}
