package com.lannoren.appmakerstorenative.fragments.login;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Refreshes the stored user from the backend, when a user is logged in.
 */
public class LoginUpdateUserInfo {

    private final Context mContext;
    private final SpiceManager mSpiceManager;

    /**
     * The context is only checked for null and never used otherwise.
     */
    public LoginUpdateUserInfo(Context context, SpiceManager spiceManager) {
        mContext = context;
        mSpiceManager = spiceManager;
    }

    /**
     * Runs in the background; the request stores the user, so readers of the user Realm see it.
     */
    public void updateUserFromServer() {
        // Without a context or an authorized token, nothing is requested.
        if (mContext == null || !UserToken.isAuthorized()) {
            return;
        }
        // Both callbacks are empty: a failure is silent, and success needs nothing here beyond
        // what the javadoc describes.
        mSpiceManager.execute(new LoginShowProfileRequest(), new RequestListener<RealmUser>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(RealmUser realmUser) {
            }
        });
    }
}
