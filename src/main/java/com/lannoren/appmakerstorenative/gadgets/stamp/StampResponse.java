package com.lannoren.appmakerstorenative.gadgets.stamp;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.google.gson.annotations.SerializedName;

public class StampResponse {

    /**
     * The answer to creating or clearing a stamp: the card as it is now.
     */
    public static class StampCreate {

        /**
         * Gson fills this field from the "stamp_data" key by reflection, so it needs no setter.
         */
        @SerializedName("stamp_data")
        private RealmStampItem stampData;

        public RealmStampItem getStampData() {
            return stampData;
        }
    }
}
