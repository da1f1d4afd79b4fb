package com.lannoren.appmakerstorenative.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The host that shows a gadget's child screen in place of the current one.
 */
public interface OnGadgetChildFragmentInteractionListener {
    /**
     * addToBackStack decides whether Back returns to the current screen.
     */
    void onGadgetChildSelected(Class<? extends Fragment> fragmentClass, Bundle params, boolean addToBackStack);
}
