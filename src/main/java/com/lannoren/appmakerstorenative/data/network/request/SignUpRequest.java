package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;

/**
 * Signs a new end user up; the user is stored and logged in with the token the backend gives.
 */
public class SignUpRequest extends BaseRetrofitSpiceRequest<RealmUser> {

    private final SignUpModel signUpModel;

    public SignUpRequest(SignUpModel signUpModel) {
        super(RealmUser.class);
        this.signUpModel = signUpModel;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        // Sent once: a retry could sign the same user up twice.
        setRetryPolicy(null);
        RealmUser realmUser = getService().endUserSignUp(signUpModel);
        // Stored first, so the user row exists once the token marks someone as logged in.
        RealmUser.updateUser(realmUser);
        // The token comes from the returned user, not from the sign-up model.
        UserToken.saveUserToken(realmUser.getToken());
        return realmUser;
    }
}
