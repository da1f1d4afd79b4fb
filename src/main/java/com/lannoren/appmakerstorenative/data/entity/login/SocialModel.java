/*
 * Passes a social login's three strings between Android components as a Parcelable. writeToParcel
 * writes provider, uid and token in that order, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A social network account: the provider's name ("facebook"), the user's id there and the access
 * token that proves it.
 */
public class SocialModel implements Parcelable {

    public String provider;
    public String uid;
    public String token;

    public SocialModel(String provider, String uid, String token) {
        this.provider = provider;
        this.uid = uid;
        this.token = token;
    }

    /**
     * Reads must follow writeToParcel's order exactly. All three fields are strings, so two
     * swapped reads would silently swap the values without any error.
     */
    protected SocialModel(Parcel in) {
        provider = in.readString();
        uid = in.readString();
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(uid);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SocialModel> CREATOR = new Creator<SocialModel>() {
        @Override
        public SocialModel createFromParcel(Parcel in) {
            return new SocialModel(in);
        }

        @Override
        public SocialModel[] newArray(int size) {
            return new SocialModel[size];
        }
    };
}
