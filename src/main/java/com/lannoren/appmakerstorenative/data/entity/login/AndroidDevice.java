package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * This device for push messages: its push registration id and its Android id.
 */
public class AndroidDevice {

    @SerializedName("registration_id")
    private String registrationId;
    @SerializedName("device_id")
    private String deviceId;

    /**
     * Fields are private with no setters, so this constructor is the only place they are set.
     */
    public AndroidDevice(String registrationId, String deviceId) {
        this.registrationId = registrationId;
        this.deviceId = deviceId;
    }
}
