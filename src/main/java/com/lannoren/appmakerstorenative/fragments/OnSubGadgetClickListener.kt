/*
 * Callback a sub-gadget row uses to report which gadget was tapped.
 */
package com.lannoren.appmakerstorenative.fragments

import com.lannoren.appmakerstorenative.data.realm.RealmGadget

interface OnSubGadgetClickListener {
    fun onSubGadgetClick(gadget: RealmGadget)
}
