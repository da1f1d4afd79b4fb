/*
 * Maps a delivery address to and from JSON with Gson. getWrapped turns the whole object into a
 * JSON tree nested under one key. CREATOR, built by GsonParcels, makes the class Parcelable so
 * screens can pass it along. DeliveryLocationList gives Gson a concrete type when it parses an
 * array of addresses.
 */
package com.lannoren.appmakerstorenative.data.entity;


import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.di.ApiComponent;
import com.lannoren.appmakerstorenative.utils.GsonParcels;

import java.util.ArrayList;
import java.util.List;

/**
 * A delivery address of the user; a new one has no id yet.
 */
public class DeliveryLocation implements GsonParcels.Model {

    /**
     * Boxed, so an address with no id holds null rather than 0.
     */
    private Long id;
    private String title;
    private String address;
    private String city;
    private String region;
    private String country;
    private String zipcode;
    private String phone;
    @SerializedName("company_number")
    private String companyNumber;
    @SerializedName("custom_fields")
    private List<CustomField> customFields;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * The body the backend takes: {"delivery_location": {...}}.
     */
    public JsonObject getWrapped() {
        JsonObject wrapped = new JsonObject();
        // toJsonTree writes the fields under their SerializedName keys when they have one, for
        // example companyNumber as "company_number" and customFields as "custom_fields".
        wrapped.add("delivery_location", ApiComponent.GSON.toJsonTree(this));
        return wrapped;
    }

    /**
     * Parcelable needs a static CREATOR to read instances back from a Parcel; GsonParcels builds
     * it from the class.
     */
    public static final Creator<DeliveryLocation> CREATOR = GsonParcels.creator(DeliveryLocation.class);

    /** The value of one of the gadget's delivery custom fields, by the field's title. */
    public static class CustomField {
        private String title;
        private String value;

        /**
         * Lets Gson or a caller create an empty field and fill it in afterwards.
         */
        public CustomField() {
        }

        public CustomField(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The subclass keeps its element type at runtime, so Gson can parse a JSON array straight into
     * it without a TypeToken.
     */
    public static class DeliveryLocationList extends ArrayList<DeliveryLocation> {
    }
}
