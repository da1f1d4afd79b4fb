package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The settings a gadget carries in its "settings" object.
 */
public class GadgetSettings extends RealmObject {

    /** Take-away: the fields an order asks for. */
    @SerializedName("settings_obligatory_fields")
    private SettingsObligatoryFields settingsObligatoryFields;
    /** Take-away: points given for each amount_for_points spent. */
    @SerializedName("points_reward")
    private int pointsReward;
    @SerializedName("amount_for_points")
    private double amountForPoints;

    public SettingsObligatoryFields getSettingsObligatoryFields() {
        return settingsObligatoryFields;
    }

    public int getPointsReward() {
        return pointsReward;
    }

    public double getAmountForPoints() {
        return amountForPoints;
    }
}
