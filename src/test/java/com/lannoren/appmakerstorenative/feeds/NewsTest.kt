/*
 * Robolectric tests for the news and telegram gadgets. Each test opens a gadget through the
 * AppTestCase helpers, then polls with waitUntil on the current fragment or the list's row count,
 * because loading finishes after the open call returns. The tests cover search, drilling from a
 * feed into an article, the sub-gadget strip, a read error, and how RssReader maps RSS and Atom
 * feeds served by the backend. The Realm cache of RssItem rows is read directly to check what a
 * fetch stored.
 */
package com.lannoren.appmakerstorenative.feeds

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.gadgets.events.EventsMainFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsContentFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsListItemFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsMainFragment
import com.lannoren.appmakerstorenative.gadgets.news.RssReader
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NewsTest : AppTestCase() {

    /**
     * Uses !! twice, so it throws while the container has no fragment or that fragment has no view
     * yet.
     */
    private fun list(activity: GadgetActivity) =
            activity.screen!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * copyFromRealm detaches the items, so the returned list stays readable after use closes the
     * Realm instance.
     */
    private fun rows(): List<RssItem> = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(RssItem::class.java).findAll()) }

    @Test
    fun newsListsFeedsAndSearchesTitles() {
        val activity = openGadget("news", 1)
        waitUntil { list(activity).rowCount() == 2 }
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView as SearchView
        // The query is upper case and the list still narrows from 2 rows to 1, so title matching
        // ignores case.
        search.setQuery("COUNCIL", false)
        waitUntil { list(activity).rowCount() == 1 }
    }

    @Test
    fun singleTelegramChannelOpensItsAtomFeedAndReplacesTheCache() {
        // A stale item for gadget 2 under parent 21 is seeded first. Afterwards only the two feed
        // titles are cached, which shows that the fetch replaces the cache instead of appending to
        // it.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.insert(RssItem().apply { gadgetId = 2; parentId = 21; title = "stale" }) }
        }
        val activity = openGadget("telegram", 2)
        // With a single channel the gadget opens straight on NewsListItemFragment instead of
        // NewsMainFragment.
        waitUntil { activity.screen is NewsListItemFragment && rows().size == 2 }
        assertEquals(listOf("Council meets on Thursday", "Office hours over the holidays"), rows().map { it.title })
        waitUntil { list(activity).rowCount() == 2 }
    }

    @Test
    fun tappedEntryOpensTheArticle() {
        val activity = openGadget("news", 1)
        waitUntil { list(activity).rowCount() == 2 }
        // The first tap opens the feed's item list and the second tap opens the article, whose
        // title becomes the activity title.
        list(activity).clickRow(0)
        waitUntil { activity.screen is NewsListItemFragment && list(activity).rowCount() == 2 }
        list(activity).clickRow(0)
        waitUntil { activity.screen is NewsContentFragment }
        assertEquals("New bridge opens", activity.title)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.button).visibility)
    }

    @Test
    fun entryWithSubGadgetsShowsItsStripFromTheLauncher() {
        (backend.gadget(1).getAsJsonArray("items")[0] as JsonObject).add("sub_gadget_ids", JsonArray().apply { add(3) })
        val launcher = launchToGadgetList()
        launcher.findViewById<RecyclerView>(R.id.recyclerView).clickRow(0)
        // The launcher tap only records the next started intent, so the test builds the
        // GadgetActivity from that intent itself.
        val activity = Robolectric.buildActivity(GadgetActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        waitUntil { list(activity).rowCount() == 2 }
        list(activity).clickRow(0)
        // A lambda rather than a value, so each call looks up the strip fragment and its view
        // again; the fragment appears only after the row tap.
        val strip = { activity.supportFragmentManager.findFragmentById(R.id.subgadgets)?.view?.findViewById<RecyclerView>(R.id.rvGadgets) }
        waitUntil { activity.screen is NewsListItemFragment && strip()?.rowCount() == 1 }
        // The strip must be laid out before getChildAt(0) returns a row view.
        strip()!!.layOut()
        assertEquals("Events", strip()!!.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())

        strip()!!.clickRow(0)
        // A strip tap starts another activity whose FRAGMENT_NAME extra names EventsMainFragment,
        // rather than swapping the fragment in place.
        assertEquals(EventsMainFragment::class.java.name, shadowOf(activity).nextStartedActivity.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
        // Back leaves the item list and restores the main list with its two rows.
        activity.onBackPressed()
        waitUntil { activity.screen is NewsMainFragment && list(activity).rowCount() == 2 }
    }

    @Test
    fun unreadableFeedShowsTheReadError() {
        val item = backend.gadget(1).getAsJsonArray("items")[0] as JsonObject
        // Only the feed URL of the first entry changes, so the main list still shows two rows and
        // the failure appears only when that entry is opened.
        item.addProperty("url", backend.url() + "/feeds/missing.xml")
        val activity = openGadget("news", 1)
        waitUntil { list(activity).rowCount() == 2 }
        list(activity).clickRow(0)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_read_rss) }
    }

    @Test
    fun readerTakesRssItemsElseAtomEntries() {
        var rss: List<RssItem>? = null
        var atom: List<RssItem>? = null
        // Both observables are subscribed without being awaited; the callbacks fill rss and atom,
        // and waitUntil polls until both are set.
        RssReader().getObservable(backend.url() + "/feeds/city.xml").subscribe { list -> rss = list }
        RssReader().getObservable(backend.url() + "/feeds/hall.xml").subscribe { list -> atom = list }
        waitUntil { rss != null && atom != null }
        val bridge = rss!![0]
        assertEquals(2, rss!!.size)
        assertEquals(backend.url() + "/articles/bridge", bridge.link)
        assertEquals(backend.url() + "/images/bridge.png", bridge.urlImage)
        assertTrue(bridge.content.contains("<b>Monday</b>"))
        // Publication dates are compared as epoch milliseconds.
        assertEquals(1796027400000L, bridge.pubDateMillis)
        val council = atom!![0]
        // For the Atom feed the entry's summary text lands in description and its link in link.
        assertEquals("The agenda is online.", council.description)
        assertEquals(backend.url() + "/articles/council", council.link)
        assertEquals(backend.url() + "/images/council.png", council.urlImage)
        assertEquals(1796112900000L, council.pubDateMillis)
        // The second Atom entry has no image, so urlImage stays null rather than an empty string.
        assertEquals(null, atom!![1].urlImage)
    }
}
