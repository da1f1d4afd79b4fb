package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A request for access to a protected app: the email to answer to and the captcha answered.
 */
public class RequestAccessModel {

    private String email;
    private String captcha;
    /**
     * The key of the Captcha that was shown, sent with the answer so the backend can check it.
     */
    @SerializedName("captcha_key")
    private String captchaKey;

    public RequestAccessModel(String email, String captcha, String captchaKey) {
        this.email = email;
        this.captcha = captcha;
        this.captchaKey = captchaKey;
    }
}
