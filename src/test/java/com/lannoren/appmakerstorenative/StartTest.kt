/*
 * Drives the launcher end to end under Robolectric against the test backend, whose JSON data a
 * test may change before the app loads it. One test lays out the gadget list, checks its rows
 * against the backend's gadget titles, then taps the first row and inspects the intent it
 * recorded. Another runs the update service by hand, waits for promo content to reach Realm and
 * opens that gadget. The third turns on protection and expects the login screen. Robolectric does
 * not run activities the launcher starts, so each is built from the recorded intent.
 */
package com.lannoren.appmakerstorenative

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.feeds.clickRow
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsMainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.realm.Realm
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestCase() {

    @Test
    fun launcherShowsTheGadgetList() {
        val activity = launchToGadgetList()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric does no layout pass of its own. Measuring and laying out in a tall 10000
        // pixel box makes the RecyclerView bind a child for every gadget, so childCount matches
        // the number of rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        // Order matters: the rows must show the backend's titles in the same sequence.
        assertEquals(backend.data.getAsJsonArray("gadgets").map { it.asJsonObject.get("title").asString }, titles)

        // A tap opens the gadget through the launcher's GadgetTransactionImpl.
        list.getChildAt(0).performClick()
        // nextStartedActivity pops the intent the tap recorded; the tap itself runs no new
        // activity in the test.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(GadgetActivity::class.java.name, started.component!!.className)
        assertEquals(NewsMainFragment::class.java.name, started.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
    }

    @Test
    fun launcherSyncFillsThePromoGadget() {
        val activity = launchToGadgetList()
        // Robolectric runs a started service only when asked; the sync answers no receiver.
        Robolectric.buildService(GadgetUpdateService::class.java, startedService(GadgetUpdateService::class.java)).create().startCommand(0, 1)
        waitUntil { Realm.getDefaultInstance().use { it.where(RealmPromoContent::class.java).count() > 0 } }

        activity.findViewById<RecyclerView>(R.id.recyclerView).clickRow(5)
        // The promo screen exists only once it is built from the intent that the row tap recorded.
        val promo = Robolectric.buildActivity(GadgetActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val products = promo.findViewById<RecyclerView>(R.id.rvProducts)
        // Products arrive asynchronously, so the test waits for three rows before it reads their
        // titles.
        waitUntil { products.childCount == 3 }
        assertEquals(listOf("Margherita", "Cheesecake", "Lemonade"), (0 until 3).map { products.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
    }

    @Test
    fun protectedAppWithoutTokenShowsTheLoginScreen() {
        // Protection is set before MainActivity is built, so the first status the app loads
        // already has it. No token is saved in this test.
        backend.data.getAsJsonObject("status").addProperty("protection", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) != null }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
    }
}
