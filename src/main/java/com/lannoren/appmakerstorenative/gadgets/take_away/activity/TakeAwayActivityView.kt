/*
 * Gadget view contract that adds the single-thread spice manager the presenter uses for cart
 * requests.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.gadgets.take_away.GadgetMvpView
import com.octo.android.robospice.SpiceManager

interface TakeAwayActivityView : GadgetMvpView {

    val singleThreadSpiceManager: SpiceManager
}
