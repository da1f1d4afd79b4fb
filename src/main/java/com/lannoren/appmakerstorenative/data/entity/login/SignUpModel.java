/*
 * Gson writes this as a JSON body whose two parts are set through setters; a part that is never
 * set stays null.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-up and profile update body: {"end_user": {...}, "android_device": {...}}.
 */
public class SignUpModel {

    @SerializedName("end_user")
    private LoginUser endUser;
    @SerializedName("android_device")
    private AndroidDevice androidDevice;

    public void setEndUser(LoginUser endUser) {
        this.endUser = endUser;
    }

    public void setAndroidDevice(AndroidDevice androidDevice) {
        this.androidDevice = androidDevice;
    }
}
