/*
 * Follows the same onCreate flow as GadgetActivity with another layout swapped in through
 * layoutId. Its start intent targets this class.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hosts a gadget's fragment full screen, without the toolbar.
 */
class GadgetActivityNoActionBar : GadgetActivity() {

    override val layoutId: Int
        get() = R.layout.activity_gadget_no_action_bar

    companion object {
        fun getStartIntent(context: Context, fragmentName: String, bundle: Bundle): Intent =
                GadgetActivity.getStartIntent(context, GadgetActivityNoActionBar::class.java, fragmentName, bundle)
    }
}
