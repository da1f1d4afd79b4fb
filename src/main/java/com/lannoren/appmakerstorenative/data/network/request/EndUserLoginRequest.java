/*
 * Logs an end user in with the given credentials model and stores the returned user locally
 * through RealmUser.updateUser before handing it back. When both a push registration id and a
 * device id are available, they are first attached to the login model as an AndroidDevice.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EndUserLoginRequest extends RetrofitSpiceRequest<RealmUser, LannorenApi> {

    private LoginModel loginModel;
    private Context context;

    public EndUserLoginRequest(Context context, LoginModel loginModel) {
        super(RealmUser.class, LannorenApi.class);
        this.loginModel = loginModel;
        this.context = context;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        String registrationId = DeviceRegister.getRegistrationId(context);
        String imeiOrAndroidId = AndroidIdDeviceParameter.generateAndroidId(context);
        // If either id is null or empty, no device is attached and the model is sent as given. The
        // model passed in is modified, so reusing it carries the device along.
        if (!TextUtils.isEmpty(registrationId) && !TextUtils.isEmpty(imeiOrAndroidId)) {
            loginModel.setAndroidDevice(new AndroidDevice(registrationId, imeiOrAndroidId));
        }
        RealmUser realmUser = getService().endUserLogin(loginModel);
        // The user is saved before returning, so any exception from updateUser fails the request
        // even after a successful login call.
        RealmUser.updateUser(realmUser);
        return realmUser;
    }
}
