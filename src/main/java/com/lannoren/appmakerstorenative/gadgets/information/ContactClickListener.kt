package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.view.View

import com.lannoren.appmakerstorenative.utils.IntentUtils

/**
 * Hands a contact to the device: an email address to the mail app, a phone number to the dialler,
 * a link to the browser.
 */
class ContactClickListener(private val context: Activity, private val value: String?,
                           private val itemType: String?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A contact with no value does nothing.
        val value = value ?: return
        // Any other type, or none, does nothing.
        when (itemType) {
            "email" -> IntentUtils.sendEmail(context, value)
            "phone" -> IntentUtils.callPhone(context, value)
            "link" -> IntentUtils.openLink(context, value)
        }
    }
}
