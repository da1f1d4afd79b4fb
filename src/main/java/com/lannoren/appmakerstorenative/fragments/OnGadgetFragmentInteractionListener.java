package com.lannoren.appmakerstorenative.fragments;

/**
 * The host that opens a gadget by its key and id.
 */
public interface OnGadgetFragmentInteractionListener {
    /**
     * Called with a RealmGadget's key and id when its row is tapped.
     */
    void onNewGadgetSelected(String key, long gadgetId);
}
