/*
 * Checks the promo screen of gadget 6 against the synced backend content. One test reads the
 * seeded products and tabs, narrows the products with a tab and taps a product to start the
 * take-away item screen. The other empties every product list, expects the empty view with no
 * tabs, then refills one list and syncs again. The helpers read titles from the laid-out children
 * of the products and tabs lists, so they return what is on screen rather than the adapter
 * contents.
 */
package com.lannoren.appmakerstorenative.media

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonArray
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PromoTest : MediaTestCase() {

    @Test
    fun tabsChooseProductsAndTapOpensTakeAwayItem() {
        syncContent()
        val activity = openScreen(GadgetLoader.getFragmentNameByKey("promo"), 6)
        // The list fills after the sync lands, so the test waits for all three rows before
        // comparing.
        waitUntil { products(activity).size == 3 }
        assertEquals(listOf("Margherita", "Cheesecake", "Lemonade"), products(activity))
        assertEquals(listOf("All", "New", "Hot"), tabs(activity))

        // Child 2 is the "Hot" tab, which leaves two of the three products.
        tabRow(activity, 2).performClick()
        // The condition holds at once; the call only gives waitUntil its turn before the next
        // assertion.
        waitUntil { true }
        assertEquals(listOf("Cheesecake", "Lemonade"), products(activity))

        productRow(activity, 0).performClick()
        // The shadow application records started activities, and this takes the latest one off its
        // queue.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TakeAwayActivity::class.java.name, started.component!!.className)
        assertEquals(TakeAwayItemFragment::class.java.name, started.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
        val bundle = started.getBundleExtra(BaseAppActivity.BUNDLE)!!
        // Both ids are compared as one pair: gadget 9 and item 3001.
        assertEquals(9L to 3001L, bundle.getLong("gadget_id") to bundle.getLong("param_id"))
    }

    /** Tabs show only for lists that hold products, and follow the content the next sync stores. */
    @Test
    fun tabsOnlyForListsWithProducts() {
        val promo = backend.data.getAsJsonObject("promo")
        // The first newest item is kept before the lists are emptied, so it can be put back later.
        val margherita = promo.getAsJsonArray("newest_items")[0]
        for (list in listOf("newest_items", "hot_items", "discounted_items")) promo.add(list, JsonArray())
        syncContent()
        val activity = openScreen(GadgetLoader.getFragmentNameByKey("promo"), 6)
        // With no products at all, the screen shows its empty view instead of a list.
        waitUntil { activity.findViewById<View>(android.R.id.empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvTabs).visibility)

        promo.add("discounted_items", JsonArray().apply { add(margherita) })
        // The gadget's updated_at changes along with its data before the second sync.
        backend.gadget(6).addProperty("updated_at", "2026-12-12T09:00:00Z")
        syncContent()
        waitUntil { products(activity).isNotEmpty() }
        // Only the discounted list holds a product now, so the tabs are "All" plus "Sale".
        assertEquals(listOf("All", "Sale"), tabs(activity))
        assertEquals(View.GONE, activity.findViewById<View>(android.R.id.empty).visibility)
    }

    private fun recycler(activity: AppCompatActivity, id: Int): RecyclerView =
            activity.findViewById(id)

    private fun products(activity: AppCompatActivity): List<String> {
        val list = recycler(activity, R.id.rvProducts)
        // Only laid-out children are read, so rows scrolled off the screen would be missed.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    private fun tabs(activity: AppCompatActivity): List<String> {
        val list = recycler(activity, R.id.rvTabs)
        // Each tab row is itself a CheckBox, and its text is the tab label.
        return (0 until list.childCount).map { (list.getChildAt(it) as CheckBox).text.toString() }
    }

    /**
     * The child index matches the adapter position only while the list is unscrolled.
     */
    private fun tabRow(activity: AppCompatActivity, position: Int) = recycler(activity, R.id.rvTabs).getChildAt(position)

    private fun productRow(activity: AppCompatActivity, position: Int) = recycler(activity, R.id.rvProducts).getChildAt(position)
}
