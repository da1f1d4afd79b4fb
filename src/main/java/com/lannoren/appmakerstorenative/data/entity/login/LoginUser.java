/*
 * Gson writes this class as a JSON body. It is filled through setters only and has no getters.
 * Numeric and flag fields are boxed, so a field that was never set stays null.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The end user's fields as sent on sign-up and profile update. A field left unset (null) is not
 * sent, so the backend keeps its value.
 */
public class LoginUser {

    private String login;
    private String password;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /** Base64 of a JPEG. */
    @SerializedName("profile_image")
    private String profileImage;
    private String phone;
    /** "yyyy-MM-dd". */
    private String birthdate;
    /**
     * Boxed, but the setter takes a primitive, so once a value is set the field cannot go back to
     * null. The same holds for countryId and privacyPolicyAccepted.
     */
    private Boolean female;
    @SerializedName("contact_email")
    private String contactEmail;
    private String city;
    private String zip;
    private String address;
    @SerializedName("country_id")
    private Long countryId;
    /** Values by custom field id. */
    @SerializedName("custom_fields")
    private Map<Long, String> customFields;
    @SerializedName("privacy_policy_accepted")
    private Boolean privacyPolicyAccepted;
    /**
     * Sent under the key "social_models"; stays null unless setSocialModelsList is called.
     */
    @SerializedName("social_models")
    private List<SocialModel> socialModelsList;

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public void setCustomFields(Map<Long, String> customFields) {
        this.customFields = customFields;
    }

    public void setPrivacyPolicyAccepted(boolean privacyPolicyAccepted) {
        this.privacyPolicyAccepted = privacyPolicyAccepted;
    }

    public void setSocialModelsList(List<SocialModel> socialModelsList) {
        this.socialModelsList = socialModelsList;
    }
}
