package com.lannoren.appmakerstorenative

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import backend.Backend
import com.lannoren.appmakerstorenative.data.network.ApiSpiceService
import com.lannoren.appmakerstorenative.data.network.ApiSpiceSingleThreadService
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.di.ApiComponent
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.octo.android.robospice.SpiceService
import io.realm.Realm
import org.junit.After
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
        backend = Backend().start(0)
        System.setProperty(ApiComponent.ENDPOINT_PROPERTY, backend.url())
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        RealmUtils.getUserRealm().use { Realm.deleteRealm(it.configuration) }
        UserToken.setStaticToken(null)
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

    /**
     * Runs the main looper until the condition holds: requests answer on other threads and post
     * their results to it.
     */
    protected fun waitUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                return
            }
            Thread.sleep(20)
        }
        fail("Condition not met within $timeoutMs ms")
    }
}
