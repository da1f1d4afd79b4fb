package com.lannoren.appmakerstorenative.utils;

import android.os.Bundle;

/**
 * The arguments a gadget screen opens with: its gadget, the item whose level it shows
 * (its parent) and the current item.
 */
public class GadgetParamBundle {

    public static final String GADGET_ID = "gadget_id";
    public static final String PARAM_ID = "param_id";
    public static final String CURRENT_ITEM_ID = "current_item_id";

    /**
     * Every setter writes into this one bundle, and getBundle returns it as it is, so values set
     * after getBundle still show in it.
     */
    private final Bundle bundle = new Bundle();

    /**
     * A null bundle, or one without the key, gives 0.
     */
    public static long getGadgetId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(GADGET_ID);
    }

    public static long getParentId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(PARAM_ID);
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setGadgetId(long gadgetId) {
        bundle.putLong(GADGET_ID, gadgetId);
    }

    public long getParentId() {
        return bundle.getLong(PARAM_ID);
    }

    public void setParentId(long parentId) {
        bundle.putLong(PARAM_ID, parentId);
    }

    public void setCurrentItemId(long itemId) {
        bundle.putLong(CURRENT_ITEM_ID, itemId);
    }
}
