package com.lannoren.appmakerstorenative

import android.content.ComponentName
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import backend.Backend
import com.lannoren.appmakerstorenative.data.network.ApiSpiceService
import com.lannoren.appmakerstorenative.data.network.ApiSpiceSingleThreadService
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.di.ApiComponent
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.octo.android.robospice.SpiceService
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: a fresh backend on loopback that the app points at, empty Realms, no user,
 * and RoboSpice's services bound as the host would bind them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {

    protected lateinit var backend: Backend
    protected val app: AMSApplication
        get() = RuntimeEnvironment.getApplication() as AMSApplication

    @Before
    fun startBackend() {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        backend = Backend().start(0)
        // The app reads its endpoint from this property, which points it at this test's backend.
        System.setProperty(ApiComponent.ENDPOINT_PROPERTY, backend.url())
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        // The user Realm is opened only for its configuration, and use closes it before deletion,
        // as deleteRealm fails on an open Realm.
        RealmUtils.getUserRealm().use { Realm.deleteRealm(it.configuration) }
        UserToken.setStaticToken(null)
        // Screens bind these services; without a registered binder, Robolectric's bindService
        // would not connect them.
        bindSpiceService(ApiSpiceService::class.java)
        bindSpiceService(ApiSpiceSingleThreadService::class.java)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun bindSpiceService(serviceClass: Class<out SpiceService>) {
        val intent = Intent(app, serviceClass)
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(intent))
    }

    /** Runs the content sync as the app starts it, which stores the gadgets, their items and the promo content. */
    protected fun syncContent() {
        var resultCode: Int? = null
        // The receiver posts to the main looper, so resultCode is set only while waitUntil idles
        // it.
        GadgetUpdateService.start(app, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, resultData: Bundle?) {
                resultCode = code
            }
        })
        // Robolectric does not run a started service by itself: the intent that start queued is
        // replayed into a service built here, with flags 0 and start id 1.
        Robolectric.buildService(GadgetUpdateService::class.java, startedService(GadgetUpdateService::class.java)).create().startCommand(0, 1)
        waitUntil { resultCode != null }
        assertEquals(Activity.RESULT_OK, resultCode)
    }

    /** Starts the launcher and waits for its gadget list. */
    protected fun launchToGadgetList(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The gadget list appears only after its request answers, so it is polled, not checked
        // once.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is GadgetListFragment }
        return activity
    }

    /** Stores the backend's app content as the launcher does. */
    protected fun storeContent() {
        val content = app.getApiComponent().getApi().getAppContent(null, null)
        Realm.getDefaultInstance().use { RealmContentManager.getInstance().updateAppContent(it, content) }
    }

    /** Opens a gadget screen in GadgetActivity, on the level of parentId, as GadgetTransactionImpl does. */
    protected fun openScreen(fragmentName: String, gadgetId: Long, parentId: Long = 0): GadgetActivity {
        val param = GadgetParamBundle().apply {
            setGadgetId(gadgetId)
            this.parentId = parentId
        }
        return Robolectric.buildActivity(GadgetActivity::class.java, GadgetActivity.getStartIntent(app, fragmentName, param.bundle)).setup().get()
    }

    /** Stores the app content, then opens the gadget's first screen as GadgetLoader names it. */
    protected fun openGadget(key: String, gadgetId: Long, parentId: Long = 0): GadgetActivity {
        storeContent()
        return openScreen(GadgetLoader.getFragmentNameByKey(key), gadgetId, parentId)
    }

    /** The last intent that started this service (screens start RoboSpice's services too). */
    protected fun startedService(serviceClass: Class<*>): Intent =
            generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className == serviceClass.name }

    /**
     * Runs the main looper until the condition holds: requests answer on other threads and post
     * their results to it.
     */
    protected fun waitUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        // Wall-clock time, so the timeout also covers the sleeps between idles.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                return
            }
            // The pause gives the request threads time between idles of the looper.
            Thread.sleep(20)
        }
        // Fails the test instead of letting it hang.
        fail("Condition not met within $timeoutMs ms")
    }
}
