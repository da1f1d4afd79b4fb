package com.lannoren.appmakerstorenative.gadgets

import android.support.v4.app.Fragment

/**
 * A gadget screen whose items open in a screen of their own.
 */
interface GadgetParentFragment {
    /**
     * The result may be null, and callers must handle that.
     */
    fun getChildFragmentClass(): Class<out Fragment>?
}
