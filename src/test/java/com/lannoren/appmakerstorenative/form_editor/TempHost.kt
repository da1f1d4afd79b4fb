package com.lannoren.appmakerstorenative.form_editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R

// TEMPORARY until GadgetActivity lands on main.
class TempHost : BaseAppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        if (savedInstanceState == null) loadBundleFragment()
    }

    companion object {
        fun getStartIntent(context: Context, fragmentName: String, bundle: Bundle): Intent =
                Intent(context, TempHost::class.java).putExtra(FRAGMENT_NAME, fragmentName).putExtra(BUNDLE, bundle)
    }
}
