package com.lannoren.appmakerstorenative

import android.content.Intent
import android.os.Bundle
import com.lannoren.appmakerstorenative.data.network.request.AppContentRequest
import com.lannoren.appmakerstorenative.data.network.request.AppStatusRequestListener
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

/**
 * The launcher: loads the app's status and content, starts the content sync, then shows the login
 * screen or the gadget list, as AppStatusRequestListener decides.
 */
class MainActivity : BaseGadgetActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initToolbar()
        // Only on first creation. After a restore, the screens the status listener chose are
        // restored and nothing is requested again.
        if (savedInstanceState == null) {
            val statusListener = AppStatusRequestListener(this, supportFragmentManager)
            // A failure goes straight to the status listener. The loaded content itself is not
            // used here.
            spiceManager.execute(AppContentRequest(this), object : RequestListener<RealmAppContent> {
                override fun onRequestFailure(spiceException: SpiceException) = statusListener.onRequestFailure(spiceException)

                override fun onRequestSuccess(content: RealmAppContent?) {
                    // The update service starts before the login or gadget list is chosen.
                    GadgetUpdateService.start(this@MainActivity, null)
                    // The status is the one stored in Realm, not the request's result.
                    statusListener.onRequestSuccess(RealmAppStatus.getInstance())
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 11: the user logged out in a gadget, so a protected app asks for the login again.
        if (resultCode == 11) {
            // A new listener is built because the first one existed only inside onCreate.
            AppStatusRequestListener(this, supportFragmentManager).onRequestSuccess(RealmAppStatus.getInstance())
        }
    }
}
