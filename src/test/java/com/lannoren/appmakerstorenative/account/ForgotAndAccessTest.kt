/*
 * Covers the login screen's help paths: password reset by email, password renewal by SMS, and the
 * access request with its captcha. Each test opens a protected app's login screen and uses the
 * dialog or started activity that a button opens. It types into it, waits for a toast or a screen
 * change, then reads the backend's JSON data to check what the server recorded. A dialog may be
 * attached to the activity or to the login fragment's child manager, so the dialog helper searches
 * both under the same tag.
 */
package com.lannoren.appmakerstorenative.account

import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.ImageView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.RestorePasswordByEmailFragment
import com.lannoren.appmakerstorenative.fragments.login.RestorePasswordByPhoneFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class ForgotAndAccessTest : AccountTestCase() {

    /** The dialog the login screen or its sign-in child shows. */
    private fun dialog(activity: android.support.v7.app.AppCompatActivity): DialogFragment {
        // The activity's manager is listed first, so when both managers hold a fragment under the
        // tag, the activity's fragment is returned.
        val managers = listOf(activity.supportFragmentManager, containerFragment(activity)!!.childFragmentManager)
        // The wait is for the fragment's view, not just the fragment, so the dialog's fields exist
        // before callers type into them.
        waitUntil { managers.any { it.findFragmentByTag(LoginFragment.LOGIN)?.view != null } }
        return managers.mapNotNull { it.findFragmentByTag(LoginFragment.LOGIN) }.first() as DialogFragment
    }

    @Test
    fun forgotPasswordSendsTheResetByEmail() {
        val activity = loginScreen()
        waitUntil { activity.findViewById<View>(R.id.buttonForgotPassword) != null }
        activity.click(R.id.buttonForgotPassword)
        // The forgot-password button is expected to open the email form as the dialog.
        val restore = dialog(activity)
        assert(restore is RestorePasswordByEmailFragment)
        restore.view!!.type(R.id.edit_text_email, "nobody@example.com")
        restore.view!!.click(R.id.button_send)
        // An unknown email is refused, and the server's own message is shown as the toast.
        waitUntil { toast() == "No user with this email" }

        restore.view!!.type(R.id.edit_text_email, "anna@example.com")
        restore.view!!.click(R.id.button_send)
        waitUntil { toast() == string(R.string.password_restore_email_sent) }
        // A successful send leaves a reset token on the user's backend record.
        assertNotNull(user("anna").get("reset_password_token"))
    }

    @Test
    fun renewalBySmsReturnsPhoneAndPasswordToLogIn() {
        val activity = loginScreen()
        // The phone renewal is started for a result directly from the login fragment, with request
        // code 51, rather than through a button. finishStarted then runs the started activity and
        // hands its result back.
        RestorePasswordByPhoneFragment.startInActivityForResult(containerFragment(activity), 51)
        finishStarted(activity) { restore ->
            restore.type(R.id.edit_text_phone, "+4915112345678")
            restore.click(R.id.button_send)
            waitUntil { restore.findViewById<View>(R.id.edit_text_password).isShown }
            // The new password is the part of the first sent SMS that follows ": ".
            val sms = backend.data.getAsJsonArray("sms_outbox")[0].asJsonObject.get("text").asString
            restore.type(R.id.edit_text_password, sms.substringAfter(": "))
            restore.click(R.id.button_sign_in)
        }
        // Reaching the gadget list shows that the returned phone and password were used to log in.
        waitUntil { containerFragment(activity) is GadgetListFragment }
    }

    @Test
    fun requestAccessChecksTheCaptcha() {
        status.addProperty("protection", true)
        // With registration off, the login screen offers an access request instead of the
        // new-customer choice, as the next checks confirm.
        status.addProperty("can_register", false)
        val activity = loginScreen()
        waitUntil { activity.findViewById<View>(R.id.button_request_access)?.isShown == true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rgCustomerType).visibility)
        activity.click(R.id.button_request_access)
        val request = dialog(activity).view!!
        waitUntil { request.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        request.type(R.id.edit_text_email, "carl@example.com")
        request.type(R.id.edit_text_captcha, "wrong")
        request.click(R.id.button_continue)
        waitUntil { toast() == "The captcha is wrong" }

        val captchas = backend.data.getAsJsonObject("captchas")
        // The keys are copied before the refresh so that the one key the refresh adds can be
        // singled out.
        val oldKeys = captchas.keySet().toSet()
        val oldImage = request.findViewById<ImageView>(R.id.ivCaptcha).drawable
        request.click(R.id.btnUpdateCaptcha)
        // The new captcha's image shows once the dialog holds its key.
        waitUntil { (captchas.keySet() - oldKeys).isNotEmpty() && request.findViewById<ImageView>(R.id.ivCaptcha).drawable !== oldImage }
        // single() fails unless the refresh added exactly one captcha; that captcha's stored value
        // is the code to type.
        val code = captchas.get((captchas.keySet() - oldKeys).single()).asString
        request.type(R.id.edit_text_captcha, code)
        // Continue becomes usable only once the dialog accepts the typed code, so the test waits
        // before clicking.
        waitUntil { request.findViewById<View>(R.id.button_continue).isEnabled }
        request.click(R.id.button_continue)
        waitUntil { toast() == string(R.string.permissions_request_success) }
        assertEquals("carl@example.com", backend.data.getAsJsonArray("access_requests")[0].asJsonObject.get("email").asString)
    }
}
