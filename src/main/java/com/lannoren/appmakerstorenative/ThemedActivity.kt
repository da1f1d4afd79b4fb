/*
 * Hosts one fragment named in its start intent and themes itself before creation. getStartIntent
 * packs the fragment name and its arguments under the BaseGadgetActivity extra keys.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Applies a theme and hosts the fragment passed in its start intent.
 */
class ThemedActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so the theme affects the inflated
        // views.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themed)
        initToolbar()

        // On recreation the fragment manager restores the fragment itself, so it is loaded only on
        // a fresh start.
        if (savedInstanceState == null) {
            loadBundleFragment()
        }
    }

    companion object {

        private inline fun <reified T : Fragment> start(context: Context, bundle: Bundle) = context.startActivity(getStartIntent(context, T::class.java.name, bundle))

        fun getStartIntent(context: Context, fragmentName: String, bundle: Bundle): Intent {
            val intent = Intent(context, ThemedActivity::class.java)
            intent.putExtra(BaseGadgetActivity.FRAGMENT_NAME, fragmentName)
            intent.putExtra(BaseGadgetActivity.BUNDLE, bundle)
            return intent
        }
    }

}
