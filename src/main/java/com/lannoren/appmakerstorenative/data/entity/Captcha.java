package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A captcha: the key the answer is sent with, and the URL of its image.
 */
public class Captcha {

    /**
     * Send this key back with the typed answer so the backend knows which captcha was answered.
     */
    @SerializedName("captcha_key")
    public String captchaKey;
    @SerializedName("captcha_url")
    public String captchaUrl;
}
