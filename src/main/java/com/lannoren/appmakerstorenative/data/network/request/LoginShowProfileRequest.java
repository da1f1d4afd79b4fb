/*
 * Loads the logged-in user's profile from the API, stores it locally through RealmUser.updateUser
 * and returns that same object as the request's result.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

/**
 * Loads the logged-in user from the backend and stores it.
 */
public class LoginShowProfileRequest extends BaseRetrofitSpiceRequest<RealmUser> {

    public LoginShowProfileRequest() {
        super(RealmUser.class);
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        RealmUser realmUser = getService().getLoginUserItem();
        // Storing happens on the request's thread before the result is returned.
        RealmUser.updateUser(realmUser);
        return realmUser;
    }
}
