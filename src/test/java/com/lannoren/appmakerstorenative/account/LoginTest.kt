/*
 * Tests logging in by login and password, by phone number with SMS confirmation, through the
 * account gadget of an unprotected app, and with a Facebook access token. It also tests the
 * request that asks whether the token's user exists. signIn opens the protected login screen,
 * waits until the sign-in form is the container fragment's child, and submits the given
 * credentials. Results are read from the saved token, the Realm user and the backend's JSON data.
 */
package com.lannoren.appmakerstorenative.account

import android.support.v7.widget.RecyclerView
import android.widget.RadioGroup
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.request.EndUserExistsRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.feeds.clickRow
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginProfileMenuFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginSignInFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit.RetrofitError

class LoginTest : AccountTestCase() {

    private fun signIn(login: String, password: String) = loginScreen().apply {
        // The login screen holds the sign-in form as a child fragment, so its fields exist only
        // after that child is attached.
        waitUntil { supportFragmentManager.fragments.first().childFragmentManager.fragments.firstOrNull() is LoginSignInFragment }
        type(R.id.edit_text_login, login)
        type(R.id.edit_text_password, password)
        click(R.id.button_sign_in)
    }

    @Test
    fun logsInWithLoginAndPasswordThenShowsTheTarget() {
        val activity = signIn("anna", "secret1")
        waitUntil { containerFragment(activity) is GadgetListFragment }
        // The saved token is the one the backend issues for the seeded user. The stored user's
        // last name comes from the user request.
        assertEquals("token-anna", UserToken.getStaticToken())
        assertEquals("Berg", RealmUser.getUser().lastName)
    }

    @Test
    fun accountGadgetOfAnUnprotectedAppSignsInThenShowsTheProfileMenu() {
        val main = launchToGadgetList()
        // Row 9 of the gadget list is the account gadget here. Without protection the app shows
        // the list first and asks for a login only inside the gadget.
        main.findViewById<RecyclerView>(R.id.recyclerView).clickRow(9)
        val account = Robolectric.buildActivity(GadgetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The long timeout covers the Facebook SDK's first start.
        waitUntil(40000) { containerFragment(account)?.childFragmentManager?.fragments?.firstOrNull() is LoginSignInFragment }
        account.type(R.id.edit_text_login, "anna")
        account.type(R.id.edit_text_password, "secret1")
        account.click(R.id.button_sign_in)
        waitUntil { containerFragment(account) is LoginProfileMenuFragment }
        // After login, the profile menu keeps the action bar showing.
        assertEquals(true, account.supportActionBar!!.isShowing)
    }

    @Test
    fun wrongPasswordIsRefusedAndAnUnconfirmedPhoneIsConfirmedFirst() {
        signIn("anna", "secret2")
        waitUntil { toast() == string(R.string.login_password_is_incorrect) }
        // A refused password saves no token.
        assertNull(UserToken.getStaticToken())

        // Marking the seeded user unconfirmed makes the next login, which uses the phone number,
        // start the confirmation screen.
        user("anna").addProperty("confirmed", false)
        val activity = signIn("+4915112345678", "secret1")
        // The token is saved before confirmation, but the gadget list appears only after the right
        // code is entered.
        waitUntil { UserToken.getStaticToken() == "token-anna" }
        finishStarted(activity) { confirm ->
            confirm.type(R.id.edit_text_code, "x")
            confirm.click(R.id.button_confirm)
            // A wrong code keeps the confirmation screen open and shows the server's message.
            waitUntil { toast() == "The code is wrong" }
            confirm.type(R.id.edit_text_code, user("anna").get("sms_code").asString)
            confirm.click(R.id.button_confirm)
        }
        waitUntil { containerFragment(activity) is GadgetListFragment }
        assertEquals(true, user("anna").get("confirmed").asBoolean)
    }

    @Test
    fun facebookTokenLogsInOrLeadsToSignUp() {
        // A Facebook app id makes the login screen show its Facebook button. token() builds tokens
        // with the same id.
        backend.data.getAsJsonObject("credentials").addProperty("facebook_app_id", "1234567890")
        user("anna").getAsJsonArray("social_models").add(JsonObject().apply {
            addProperty("provider", "facebook")
            addProperty("uid", "fb-anna")
        })

        val stranger = loginScreen()
        waitUntil { stranger.findViewById<android.view.View>(R.id.facebook_button).isShown }
        // No user holds this uid, so the button leads to the sign-up form with the new-customer
        // choice checked.
        AccessToken.setCurrentAccessToken(token("fb-new"))
        stranger.click(R.id.facebook_button)
        waitUntil { stranger.supportFragmentManager.fragments.first().childFragmentManager.fragments.firstOrNull() is LoginSignUpFragment }
        assertEquals(R.id.rbNewCustomer, stranger.findViewById<RadioGroup>(R.id.rgCustomerType).checkedRadioButtonId)

        // This uid matches the social model linked to the seeded user above, so the button logs
        // that user in.
        AccessToken.setCurrentAccessToken(token("fb-anna"))
        val activity = loginScreen()
        waitUntil { activity.findViewById<android.view.View>(R.id.facebook_button).isShown }
        activity.click(R.id.facebook_button)
        waitUntil { containerFragment(activity) is GadgetListFragment }
        assertEquals("token-anna", UserToken.getStaticToken())
    }

    @Test
    fun userExistsAnswersByTheToken() {
        // A new request is built for each call, using the app's API service and whatever token is
        // set at that moment.
        val exists = { EndUserExistsRequest().apply { service = app.getApiComponent().getApi() }.loadDataFromNetwork() }
        // With no token the answer is null; an unknown token gives false and a known one gives
        // true.
        assertNull(exists())
        UserToken.setStaticToken("token-nobody")
        assertEquals(false, exists())
        UserToken.setStaticToken("token-anna")
        assertEquals(true, exists())
        // With no connection the network error stands.
        backend.stop()
        assertThrows(RetrofitError::class.java) { exists() }
    }

    /**
     * Builds a native Facebook token for the given uid that carries only the email permission.
     */
    private fun token(uid: String) = AccessToken("fb-token-$uid", "1234567890", uid, listOf("email"), null,
            AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null)
}
