/*
 * Tests the signed-in user's screens: the profile menu reached from the gadget list, the points
 * list, the profile view and editor, the change-password dialog, and linking a Facebook account.
 * Most tests save the seeded user's token and record with logIn, store the app's status and
 * content with loadApp, and host the screen under test in a GadgetActivity's container. Checks
 * read the views, the latest toast and the backend's JSON data. Tests also change that data so the
 * server answers differently. Facebook tests set an app id on the backend's credentials before the
 * editor opens, so its Facebook button is shown.
 */
package com.lannoren.appmakerstorenative.account

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginEditProfile
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginPointsListFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginProfileMenuFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginShowProfile
import com.lannoren.appmakerstorenative.fragments.login.LoginShowProfile.LOGIN
import com.rengwuxian.materialedittext.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileTest : AccountTestCase() {

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Show profile, where the profile menu puts it. */
    private fun showProfile(): AppCompatActivity {
        logIn()
        loadApp()
        return host(LoginShowProfile.newInstance())
    }

    /** Opens the profile editor of an app with a Facebook app id and waits for its Facebook button. */
    private fun editProfileWithFacebook(): AppCompatActivity {
        backend.data.getAsJsonObject("credentials").addProperty("facebook_app_id", "1234567890")
        val profile = showProfile()
        profile.click(R.id.button_edit)
        // The button is looked up on each call rather than held, so the wait sees it once it
        // exists.
        val button = { profile.findViewById<Button>(R.id.btnFacebook) }
        // The first start of the Facebook SDK in a run takes a while.
        waitUntil(40000) { button()?.isShown == true && button().isEnabled }
        return profile
    }

    /**
     * Lays the list out in a tall box so every row gets a view, then returns the rows in order.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun profileGadgetListsProfileAddressesAndPointsThenLogsOut() {
        status.addProperty("protection", true)
        logIn()
        val main = launchToGadgetList()
        // The row is found by its title, so the test does not depend on where the account gadget
        // sits in the list.
        rows(main.findViewById(R.id.recyclerView)).first { it.text(R.id.tvTitle) == "My Account" }.performClick()
        val started = shadowOf(main).nextStartedActivity
        val profile = Robolectric.buildActivity(GadgetActivity::class.java, started).setup().get()
        waitUntil { containerFragment(profile) is LoginProfileMenuFragment }
        val menu = rows(containerFragment(profile)!!.view as RecyclerView)
        // The points entry shows the user's total in brackets, here 25, and the third entry's
        // subtitle counts the user's two delivery addresses.
        assertEquals(listOf(string(R.string.my_profile), string(R.string.my_points) + " (25)", string(R.string.my_delivery_addresses)),
                menu.map { it.text(android.R.id.text1) })
        assertEquals(string(R.string.you_have_delivery_addresses, 2), menu[2].text(android.R.id.text2))

        menu[0].performClick()
        waitUntil { containerFragment(profile) is LoginShowProfile }
        // Pressing back from the profile returns to the menu inside the same activity.
        profile.onBackPressed()
        waitUntil { containerFragment(profile) is LoginProfileMenuFragment }
        // Logging out clears both the token and the stored user, and finishes the gadget activity.
        shadowOf(profile).clickMenuItem(R.id.menu_item_user_logout)
        assertNull(UserToken.getStaticToken())
        assertNull(RealmUser.getUser())
        assertEquals(true, profile.isFinishing)
        // Back on the launcher, the protected app asks for the login again.
        shadowOf(main).receiveResult(started, shadowOf(profile).resultCode, null)
        // With protection on and no token left, the launcher replaces its list with the login
        // screen.
        waitUntil { containerFragment(main) is LoginFragment }
    }

    @Test
    fun pointsListShowsTheUsersPoints() {
        logIn()
        // The backend total is raised after logIn stored 25. The screen first shows the stored 25
        // and then the 30 it fetches.
        user("anna").addProperty("total_points", 30)
        val points = host(LoginPointsListFragment.newInstance())
        assertEquals(string(R.string.you_have_points, 25), points.findViewById<TextView>(R.id.text_view_points).text)
        waitUntil { points.findViewById<TextView>(R.id.text_view_points).text == string(R.string.you_have_points, 30) }
    }

    @Test
    fun showsTheUserAndSavesTheEditedProfile() {
        val profile = showProfile()
        assertEquals("anna", profile.text(R.id.text_view_login))
        assertEquals("Germany", profile.text(R.id.text_view_country))
        assertEquals("1990-03-05", profile.text(R.id.text_view_birthdate))
        assertEquals(string(R.string.female), profile.text(R.id.text_view_gender))
        // The first custom field row shows the stored user's custom field value.
        assertEquals("Berg Design", profile.findViewById<LinearLayout>(R.id.linear_layout_custom_fields).getChildAt(0).text(R.id.text_view_custom_field))

        profile.click(R.id.button_edit)
        waitUntil { containerFragment(profile) is LoginEditProfile }
        profile.type(R.id.edit_text_email, "anna@")
        profile.click(R.id.button_submit)
        // The invalid email is caught before any request is made: the toast and the field error
        // are set at once, with no wait.
        assertEquals(string(R.string.please_fix_errors_and_try_again), toast())
        assertEquals(string(R.string.formvalidations_not_email), profile.findViewById<MaterialEditText>(R.id.edit_text_email).error)

        profile.type(R.id.edit_text_email, "anna.berg@example.com")
        profile.type(R.id.edit_text_first_name, "Annika")
        // Submitting under an Arabic locale, which uses other digits, must still send the
        // birthdate in ASCII digits, as the next checks show.
        withLocale("ar-EG") { profile.click(R.id.button_submit) }
        waitUntil { toast() == string(R.string.profile_updated) }
        assertEquals("Annika", user("anna").get("first_name").asString)
        // The birthdate was not edited and comes back unchanged.
        assertEquals("1990-03-05", user("anna").get("birthdate").asString)
        // The stored user is updated from the saved profile.
        assertEquals("anna.berg@example.com", RealmUser.getUser().email)
    }

    @Test
    fun changePasswordChecksTheFieldsAndTheCurrentPassword() {
        val profile = showProfile()
        profile.click(R.id.button_change)
        // The change-password dialog is found under LoginShowProfile's LOGIN tag once its view
        // exists.
        waitUntil { profile.supportFragmentManager.findFragmentByTag(LOGIN)?.view != null }
        val dialog = (profile.supportFragmentManager.findFragmentByTag(LOGIN) as DialogFragment).view!!
        dialog.type(R.id.edit_text_current_password, "secret1")
        dialog.type(R.id.edit_text_new_password, "better1")
        dialog.type(R.id.edit_text_confirm_new_password, "better2")
        dialog.click(R.id.button_change)
        // Mismatched new passwords are caught locally without a request, so no wait is needed.
        assertEquals(string(R.string.passwords_do_not_match), dialog.findViewById<MaterialEditText>(R.id.edit_text_new_password).error)

        dialog.type(R.id.edit_text_current_password, "secret0")
        dialog.type(R.id.edit_text_confirm_new_password, "better1")
        dialog.click(R.id.button_change)
        // The new passwords match but the current one is wrong, so the server refuses and its
        // error appears as a toast.
        waitUntil { toast() == string(R.string.authentication_password_invalid) }

        dialog.type(R.id.edit_text_current_password, "secret1")
        dialog.click(R.id.button_change)
        waitUntil { toast() == string(R.string.the_password_is_changed) }
        // With the right current password, the backend stores the new one.
        assertEquals("better1", user("anna").get("password").asString)
    }

    @Test
    fun submitWithNoStoredUserAsksTheServer() {
        // loadApp without logIn leaves no stored user, so the editor's submit reaches the server,
        // which answers with its own message.
        loadApp()
        val edit = host(LoginEditProfile.newInstance())
        edit.click(R.id.button_submit)
        waitUntil { toast() == "Please log in" }
    }

    @Test
    fun aCancelledFacebookLinkKeepsTheButtonAndThePickedAvatar() {
        val profile = editProfileWithFacebook()
        val button = { profile.findViewById<Button>(R.id.btnFacebook) }
        // The avatar is picked before the Facebook flow starts, to check that a cancelled flow
        // leaves it in place.
        pickAvatar(profile, "anna.jpg")

        button().performClick()
        // The Facebook activity's result is handed back as cancelled, with no data.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, button().isEnabled)
        profile.click(R.id.button_submit)
        waitUntil { toast() == string(R.string.profile_updated) }
        // The submit still uploads the avatar picked earlier.
        assertNotNull(user("anna").get("avatar"))
    }

    @Test
    fun facebookButtonLinksAndUnlinksTheAccount() {
        val profile = editProfileWithFacebook()
        val button = { profile.findViewById<Button>(R.id.btnFacebook) }
        assertEquals(string(R.string.facebook_connect_account), button().text)

        button().performClick()
        // The token is set after the click, as if the Facebook login had returned it. The account
        // is then linked with its uid.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "1234567890", "fb-anna", listOf("email"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null))
        waitUntil { button().text == string(R.string.facebook_disconnect_account) }
        assertEquals("fb-anna", user("anna").getAsJsonArray("social_models")[0].asJsonObject.get("uid").asString)

        button().performClick()
        waitUntil { button().text == string(R.string.facebook_connect_account) }
        // Unlinking removes the only social model from the user's backend record.
        assertEquals(0, user("anna").getAsJsonArray("social_models").size())
    }
}
