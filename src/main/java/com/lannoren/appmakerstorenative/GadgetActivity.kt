/*
 * onCreate applies the theme before super.onCreate, then sets the layout, toolbar and gadget
 * title, and loads the fragment named in the intent. The companion builds that intent.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hosts a gadget's fragment under the app's toolbar.
 */
open class GadgetActivity : BaseGadgetActivity() {

    /**
     * Subclasses override this to use another layout. That layout needs R.id.container for
     * loadBundleFragment.
     */
    protected open val layoutId: Int
        get() = R.layout.activity_gadget

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initToolbar()
        initBaseUI()
        // On recreation the fragment manager restores the fragment itself. Loading it again would
        // replace the restored fragment with a fresh one.
        if (savedInstanceState == null) {
            loadBundleFragment()
        }
    }

    companion object {
        fun getStartIntent(context: Context, fragmentName: String, bundle: Bundle): Intent =
                getStartIntent(context, GadgetActivity::class.java, fragmentName, bundle)

        /**
         * activityClass lets subclasses build their start intent with the same two extras.
         */
        fun getStartIntent(context: Context, activityClass: Class<out BaseGadgetActivity>, fragmentName: String, bundle: Bundle): Intent =
                Intent(context, activityClass)
                        .putExtra(BaseGadgetActivity.FRAGMENT_NAME, fragmentName)
                        .putExtra(BaseGadgetActivity.BUNDLE, bundle)
    }
}
