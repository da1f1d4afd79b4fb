/*
 * Holds one gadget's settings as Gson reads them from the snake_case keys each SerializedName
 * gives, stored by Realm as a row the gadget links to. The fields fall into take-away, information
 * and events groups. A key missing from the JSON leaves its field at the Java default: false, 0 or
 * null. Only getters exist, so values change only when a new settings object is parsed and stored.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The settings a gadget carries in its "settings" object.
 */
public class GadgetSettings extends RealmObject {

    // Take-away
    private Currency currency;
    @SerializedName("show_subproducts")
    private boolean showSubproducts;
    @SerializedName("show_photo_on_category_details_page")
    private boolean showPhotoOnCategoryDetailsPage;
    @SerializedName("apply_ffg")
    private boolean applyFFG;
    @SerializedName("allow_custom_prices")
    private boolean allowCustomPrices;
    @SerializedName("allow_purchase_with_zero_price")
    private boolean allowPurchaseWithZeroPrice;
    @SerializedName("allow_unavailable")
    private boolean allowUnavailable;
    @SerializedName("updated_cart_logic")
    private boolean updatedCartLogic;
    /**
     * Null rather than empty when the key is absent, since none of the lists here has an
     * initializer; check before iterating.
     */
    @SerializedName("delivery_options")
    private RealmList<DeliveryOption> deliveryOptions;
    /**
     * Each entry wraps one string in a RealmString row.
     */
    @SerializedName("location_obligatories")
    private RealmList<RealmString> locationObligatories;
    @SerializedName("delivery_custom_fields")
    private RealmList<DeliveryCustomField> deliveryCustomFields;
    /**
     * Without a SerializedName, the JSON key is discounts, exactly as the field is named.
     */
    private RealmList<Discount> discounts;
    @SerializedName("payment_solutions")
    private RealmList<RealmString> paymentSolutions;
    /**
     * Read as given from stripe_publishable_key; null when the settings carry none.
     */
    @SerializedName("stripe_publishable_key")
    private String stripePublishableKey;

    /**
     * Null when the settings carry no currency object, so check it before calling getCode.
     */
    public Currency getCurrency() {
        return currency;
    }

    public boolean isShowSubproducts() {
        return showSubproducts;
    }

    public boolean isShowPhotoOnCategoryDetailsPage() {
        return showPhotoOnCategoryDetailsPage;
    }

    public boolean isApplyFFG() {
        return applyFFG;
    }

    public boolean isAllowCustomPrices() {
        return allowCustomPrices;
    }

    public boolean isAllowPurchaseWithZeroPrice() {
        return allowPurchaseWithZeroPrice;
    }

    public boolean isAllowUnavailable() {
        return allowUnavailable;
    }

    public boolean isUpdatedCartLogic() {
        return updatedCartLogic;
    }

    /**
     * On a managed object this is the stored list itself, so adding or removing entries needs a
     * Realm write transaction.
     */
    public RealmList<DeliveryOption> getDeliveryOptions() {
        return deliveryOptions;
    }

    public RealmList<RealmString> getLocationObligatories() {
        return locationObligatories;
    }

    public RealmList<DeliveryCustomField> getDeliveryCustomFields() {
        return deliveryCustomFields;
    }

    public RealmList<Discount> getDiscounts() {
        return discounts;
    }

    public RealmList<RealmString> getPaymentSolutions() {
        return paymentSolutions;
    }

    public String getStripePublishableKey() {
        return stripePublishableKey;
    }

    /** Take-away: the fields an order asks for. */
    @SerializedName("settings_obligatory_fields")
    private SettingsObligatoryFields settingsObligatoryFields;
    /** Take-away: points given for each amount_for_points spent. */
    @SerializedName("points_reward")
    private int pointsReward;
    /**
     * A double, unlike the int pointsReward, so the spend step may be fractional, such as 2.5.
     */
    @SerializedName("amount_for_points")
    private double amountForPoints;

    /**
     * Null when the JSON has no settings_obligatory_fields object.
     */
    public SettingsObligatoryFields getSettingsObligatoryFields() {
        return settingsObligatoryFields;
    }

    /**
     * 0 when points_reward is absent, as for every number here.
     */
    public int getPointsReward() {
        return pointsReward;
    }

    public double getAmountForPoints() {
        return amountForPoints;
    }

    // Information gadget: search and tag filter, distance order, comments and ratings, "show more"
    // for nested search results, hidden child counts, server paging, and the rating star picture.
    @SerializedName("filter_active")
    private boolean filterActive;
    @SerializedName("location_filter")
    private boolean locationFilter;
    @SerializedName("comments_enabled")
    private boolean commentsEnabled;
    @SerializedName("show_more")
    private boolean showMore;
    @SerializedName("hide_qty")
    private boolean hideQty;
    /**
     * The key is pagination itself, since the field carries no SerializedName.
     */
    private boolean pagination;
    @SerializedName("rating_image")
    private String ratingImage;

    public boolean isFilterActive() {
        return filterActive;
    }

    public boolean isLocationFilter() {
        return locationFilter;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public boolean isHideQty() {
        return hideQty;
    }

    public boolean isPagination() {
        return pagination;
    }

    public String getRatingImage() {
        return ratingImage;
    }

    /** Events: no attend step (and so no refusing); the calendar item shows at once. */
    @SerializedName("hide_attend_button")
    private boolean hideAttendButton;
    /** Events: the detail lists every attendee instead of this device's requests. */
    @SerializedName("show_all_users")
    private boolean showAllUsers;

    /**
     * Like every flag here, false when the key is absent, so the attend step shows by default.
     */
    public boolean isHideAttendButton() {
        return hideAttendButton;
    }

    public boolean isShowAllUsers() {
        return showAllUsers;
    }
}
