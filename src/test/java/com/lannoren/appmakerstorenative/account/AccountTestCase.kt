package com.lannoren.appmakerstorenative.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import io.realm.Realm
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/**
 * Account tests: the app's status and content loaded from the backend as the launcher loads them,
 * screens hosted in R.id.container, and the backend's users.
 */
abstract class AccountTestCase : AppTestCase() {

    /**
     * Credentials and the Facebook token are static and would reach the next test; the token is
     * cleared only when the SDK has started.
     */
    @After
    fun forgetCredentials() {
        AppCredentials.update(AppCredentials())
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null)
        }
    }

    /**
     * A live view of the backend's data: tests change it before the app asks.
     */
    protected val status: JsonObject
        get() = backend.data.getAsJsonObject("status")

    /**
     * Throws when no user has the login.
     */
    protected fun user(login: String): JsonObject =
            backend.data.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("login").asString == login }

    /** Stores the backend's status, credentials and content, as the launcher's AppContentRequest does. */
    protected fun loadApp() {
        val api = app.getApiComponent().getApi()
        // Credentials first, then status and content in one Realm instance that use closes.
        AppCredentials.update(api.getAppCredentials())
        Realm.getDefaultInstance().use {
            RealmContentManager.getInstance().updateAppStatus(it, api.getAppStatusRequest())
            RealmContentManager.getInstance().updateAppContent(it, api.getAppContent(null, "[]"))
        }
    }

    /** Logs the seeded user in, as a finished login leaves it. */
    protected fun logIn(token: String = "token-anna") {
        // The token is saved before the user is fetched; the default is the seeded user's token.
        UserToken.saveUserToken(token)
        RealmUser.updateUser(app.getApiComponent().getApi().getLoginUserItem())
    }

    /** An activity of the app showing the fragment in its container. */
    protected fun host(fragment: Fragment): AppCompatActivity {
        // Empty fragment name and bundle; the fragment comes from the replace below.
        val activity = Robolectric.buildActivity(GadgetActivity::class.java,
                GadgetActivity.getStartIntent(app, "", Bundle())).setup().get()
        // commitNow puts the fragment in at once, so its views exist on return.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        return activity
    }

    /** The launcher of a protected app: its login screen, with the gadget list after login. */
    protected fun loginScreen(): AppCompatActivity {
        status.addProperty("protection", true)
        // Protection is set before the launcher is built, as it loads the status when it starts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Starting the Facebook SDK, when the app has a Facebook app, takes a while the first time.
        waitUntil(40000) { containerFragment(activity) is LoginFragment }
        return activity
    }

    /** Starts the activity the screen started for a result, once it has, and hands its result back. */
    protected fun finishStarted(activity: Activity, work: (AppCompatActivity) -> Unit) {
        // peek does not take the start, so the next line still finds it.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val child = Robolectric.buildActivity(GadgetActivity::class.java, started.intent).setup().get()
        work(child)
        // The result code and intent are read only after the child has finished.
        waitUntil { child.isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Taps the avatar button and hands a new picture back, as the image chooser does. */
    protected fun pickAvatar(activity: Activity, name: String) {
        // The permission is granted before the tap; the next started-for-result activity is then
        // the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.click(R.id.button_edit_text_add_avatar)
        val picture = File(app.cacheDir, name).apply {
            // A real 40 by 30 JPEG, so the file decodes as a picture.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(picture)))
    }

    /** Runs the work under a default locale of other digits, as on such a device. */
    protected fun withLocale(tag: String, work: () -> Unit) {
        // The old locale is restored in finally, even when work throws, so later tests keep it.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag(tag))
        try {
            work()
        } finally {
            Locale.setDefault(locale)
        }
    }

    protected fun containerFragment(activity: AppCompatActivity): Fragment? =
            activity.supportFragmentManager.findFragmentById(R.id.container)

    protected fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun View.click(id: Int) = findViewById<View>(id).performClick()

    protected fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun string(id: Int, vararg args: Any): String = app.getString(id, *args)
}
