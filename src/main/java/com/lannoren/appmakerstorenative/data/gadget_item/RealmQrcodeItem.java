/*
 * Stores one QR code in Realm under its primary key id, with its picture as a linked Photo object.
 * The getters return stored values unchanged with no fallback, so any of them, including content
 * fields the type leaves unused, may be null.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One code of the QR code gadget: its picture, a description and, by its type (url, email, text,
 * phone, sms), the content its action uses.
 */
public class RealmQrcodeItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String type;
    private Photo image;
    private String description;
    private String link;
    private String email;
    private String text;
    private String phone;
    /**
     * Filled from the JSON key sms_phone; together with smsText it holds the number and message
     * for the sms type.
     */
    @SerializedName("sms_phone")
    private String smsPhone;
    @SerializedName("sms_text")
    private String smsText;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Lists show the code by its name, the same value getName returns.
     */
    @Override
    public String getListTitle() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Photo getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getEmail() {
        return email;
    }

    public String getText() {
        return text;
    }

    public String getPhone() {
        return phone;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public String getSmsText() {
        return smsText;
    }
}
