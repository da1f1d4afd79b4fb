/*
 * Sends the edited profile as a SignUpModel, stores the user the API returns through
 * RealmUser.updateUser and returns it; unlike sign-up, it saves no token.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

/**
 * Sends the logged-in user's changed profile and stores the user the backend returns.
 */
public class UpdateUserRequest extends BaseRetrofitSpiceRequest<RealmUser> {

    private final SignUpModel signUpModel;

    public UpdateUserRequest(SignUpModel signUpModel) {
        super(RealmUser.class);
        this.signUpModel = signUpModel;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        // Sent once, so a failure is reported at once rather than the update being repeated.
        setRetryPolicy(null);
        RealmUser realmUser = getService().endUserUpdate(signUpModel);
        // The local user is replaced before the result is returned, so the stored profile matches
        // what the server sent back.
        RealmUser.updateUser(realmUser);
        return realmUser;
    }
}
