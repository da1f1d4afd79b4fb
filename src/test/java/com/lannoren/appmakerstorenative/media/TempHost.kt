package com.lannoren.appmakerstorenative.media

import android.os.Bundle
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R

// temporary until GadgetActivity compiles
class TempHost : BaseAppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        initToolbar()
        loadBundleFragment()
    }
}
