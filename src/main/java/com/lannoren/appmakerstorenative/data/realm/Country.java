package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A country to pick in the end user's profile, with its ISO code and phone prefix.
 */
public class Country extends RealmObject {

    /**
     * Primary key: one row per country id.
     */
    @PrimaryKey
    private long id;
    private String name;
    /** The name in upper case, to search by. */
    private String nameSearch;
    private String iso2;
    @SerializedName("phone_code")
    private String phoneCode;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameSearch(String nameSearch) {
        this.nameSearch = nameSearch;
    }

    public String getIso2() {
        return iso2;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * A concrete list type, so Gson reads a JSON array of countries with the element type kept.
     */
    public static class CountryList extends ArrayList<Country> {
    }
}
