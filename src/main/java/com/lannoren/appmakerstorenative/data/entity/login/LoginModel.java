package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-in body: a login (or phone) with its password, or a social account.
 */
public class LoginModel {

    private String login;
    private String password;
    @SerializedName("social")
    private SocialModel socialModel;
    @SerializedName("android_device")
    private AndroidDevice androidDevice;

    /**
     * Password sign-in. The social model stays null.
     */
    public LoginModel(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Social sign-in. Login and password stay null.
     */
    public LoginModel(SocialModel socialModel) {
        this.socialModel = socialModel;
    }

    /**
     * Optional. Set it to register this device for push messages along with the sign-in.
     */
    public void setAndroidDevice(AndroidDevice androidDevice) {
        this.androidDevice = androidDevice;
    }
}
