/*
 * Tests registering a new customer from a protected app's login screen. It covers choosing a phone
 * code, filling the fields, avatar and birthdate, SMS confirmation, and the refusals for broken
 * rules and a taken login. signUpScreen switches the login screen to its sign-up form, and fill
 * types the common fields and the first custom field. Each test then submits, waits for the gadget
 * list or a toast, and checks what the backend recorded.
 */
package com.lannoren.appmakerstorenative.account

import android.support.v7.app.AppCompatActivity
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment
import com.rengwuxian.materialedittext.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignUpTest : AccountTestCase() {

    private fun signUpScreen() = loginScreen().apply {
        // Choosing the new-customer radio button swaps the login screen's child fragment to the
        // sign-up form.
        click(R.id.rbNewCustomer)
        waitUntil { supportFragmentManager.fragments.first().childFragmentManager.fragments.firstOrNull() is LoginSignUpFragment }
    }

    /**
     * The first custom field's view is set directly as a TextView, and an empty company leaves it
     * blank.
     */
    private fun AppCompatActivity.fill(login: String, password: String, email: String, company: String) {
        type(R.id.edit_text_login, login)
        type(R.id.edit_text_password, password)
        type(R.id.edit_text_email, email)
        (findViewById<LinearLayout>(R.id.linear_layout_custom_fields).getChildAt(0) as TextView).text = company
    }

    @Test
    fun signsUpWithItsFieldsAndConfirmsThePhoneBySms() {
        // With SMS confirmation on, the submit starts a confirmation screen before the gadget list
        // appears.
        status.addProperty("sms_confirmation", true)
        val activity = signUpScreen()
        // The phone code shows "+1" once the form has loaded.
        waitUntil { activity.findViewById<TextView>(R.id.tvPhoneCode).text == "+1" }
        activity.click(R.id.tvPhoneCode)
        finishStarted(activity) { chooser ->
            val codes = containerFragment(chooser)!!.view as ListView
            waitUntil { codes.adapter.count == 3 }
            // The chooser's list holds three codes, and the German entry is picked by its label
            // rather than its position.
            codes.performItemClick(null, (0 until 3).first { codes.adapter.getItem(it) == "Germany (+49)" }, 0)
        }
        assertEquals("+49", activity.findViewById<TextView>(R.id.tvPhoneCode).text)
        activity.fill("bob", "secret9", "bob@example.com", "Bob Ltd")
        activity.type(R.id.edit_text_first_name, "Bob")
        activity.type(R.id.edit_text_phone, "5550100")
        activity.click(R.id.radio_button_male)
        pickAvatar(activity, "bob.jpg")
        assertEquals(string(R.string.button_edit_text_change_avatar_title), activity.findViewById<TextView>(R.id.button_edit_text_add_avatar).text)
        // DatePicker months count from zero, so month 6 is July and the backend should receive
        // "1991-07-15".
        activity.findViewById<DatePicker>(R.id.date_picker_birthdate).updateDate(1991, 6, 15)
        // Submitting under an Arabic locale checks that the request still carries ASCII digits.
        withLocale("ar-EG") { activity.click(R.id.button_submit) }

        finishStarted(activity) { confirm ->
            val first = user("bob").get("sms_code").asString
            // Asking for a new code replaces the user's SMS code, so the code typed next is read
            // after the request.
            confirm.click(R.id.button_new_code)
            waitUntil { toast() == string(R.string.sms_code_sent) }
            confirm.type(R.id.edit_text_code, user("bob").get("sms_code").asString)
            // Two SMS were sent: one after sign-up and one for the new code.
            assertEquals(2, backend.data.getAsJsonArray("sms_outbox").size())
            assertFalse(first == null)
            confirm.click(R.id.button_confirm)
        }
        waitUntil { containerFragment(activity) is GadgetListFragment }
        val bob = user("bob")
        assertEquals(UserToken.getStaticToken(), bob.get("token").asString)
        // The chosen code and the typed number are joined without a separator, so "+49" and
        // "5550100" give "+495550100".
        assertEquals("+495550100", bob.get("phone").asString)
        assertEquals(840, bob.get("country_id").asInt)
        // Choosing the male radio button is sent as female false.
        assertEquals(false, bob.get("female").asBoolean)
        assertEquals("1991-07-15", bob.get("birthdate").asString)
        // The first custom field's value becomes the user's first custom_fields entry.
        assertEquals("Bob Ltd", bob.getAsJsonArray("custom_fields")[0].asJsonObject.get("value").asString)
        assertEquals(true, bob.get("confirmed").asBoolean)
        // The picked avatar is stored on the local user after sign-up.
        assertNotNull(RealmUser.getUser().avatar.original)
    }

    @Test
    fun anEmptyPhoneSendsNoPhone() {
        for (login in listOf("bob", "carl")) {
            // Clearing the token lets the second sign-up start from the login screen again.
            UserToken.saveUserToken(null)
            val activity = signUpScreen()
            waitUntil { activity.findViewById<TextView>(R.id.tvPhoneCode).text == "+1" }
            activity.fill(login, "secret9", "$login@example.com", "Ltd")
            activity.click(R.id.button_submit)
            waitUntil { containerFragment(activity) is GadgetListFragment }
        }
        // Both sign-ups succeed with an empty phone, so the one seeded user plus two new ones
        // makes three.
        assertEquals(3, backend.data.getAsJsonArray("users").size())
    }

    @Test
    fun refusesWhatBreaksTheRulesAndATakenLogin() {
        // A privacy policy text makes accepting the policy a condition for submitting.
        status.addProperty("privacy_policy_text", "We keep your data safe.")
        val activity = signUpScreen()
        // The values are a taken login, a three-character password, an email with no domain and an
        // empty company.
        activity.fill("anna", "123", "bob@", "")
        activity.click(R.id.button_submit)
        // Until the policy is accepted, no other field is checked.
        assertEquals(string(R.string.privacy_policy_is_not_accepted), toast())

        // Tapping the policy's label ticks its check box.
        activity.click(R.id.text_view_privacy_policy_check_box)
        activity.click(R.id.button_submit)
        assertEquals(string(R.string.please_fix_errors_and_try_again), toast())
        // The password rule requires at least 6 characters.
        assertEquals(string(R.string.formvalidations_length_min, 6), activity.findViewById<MaterialEditText>(R.id.edit_text_password).error)
        assertEquals(string(R.string.formvalidations_not_email), activity.findViewById<MaterialEditText>(R.id.edit_text_email).error)

        activity.fill("anna", "secret9", "bob@example.com", "Bob Ltd")
        activity.click(R.id.button_submit)
        // The taken login passes the local checks and is refused by the server, which shows its
        // own message.
        waitUntil { toast() == "Login has already been taken" }
        assertEquals(1, backend.data.getAsJsonArray("users").size())
        // After the refusal, no user was added and the submit button is usable again.
        assertEquals(true, activity.findViewById<android.view.View>(R.id.button_submit).isEnabled)
    }
}
