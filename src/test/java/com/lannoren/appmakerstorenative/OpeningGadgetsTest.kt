/*
 * Tests how gadgets open. GadgetTransactionImpl picks the host activity and fragment from each
 * gadget key. A child screen replaces the container and adds a back-stack entry. The sub-gadget
 * strip lists and opens gadgets. The zoom viewer reports success or failure. Launched activities
 * are read from Robolectric's shadow rather than started for real.
 */
package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.google.gson.JsonParser
import com.lannoren.appmakerstorenative.feeds.clickRow
import com.lannoren.appmakerstorenative.feeds.layOut
import com.lannoren.appmakerstorenative.gadgets.events.EventsDetailFragment
import com.lannoren.appmakerstorenative.gadgets.events.EventsMainFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsMainFragment
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

class OpeningGadgetsTest : AppTestCase() {

    /**
     * Builds a GadgetActivity showing PoiDetailFragment with an empty parameter bundle, used as
     * the screen that other screens are launched from.
     */
    private fun host() = Robolectric.buildActivity(GadgetActivity::class.java,
            GadgetActivity.getStartIntent(app, PoiDetailFragment::class.java.name, GadgetParamBundle().bundle)).setup().get()

    @Test
    fun keysPickTheirHostActivity() {
        val activity = host()
        GadgetTransactionImpl(activity).onNewGadgetSelected("take_away", 9)
        // nextStartedActivity consumes the intent it returns, so each later call sees only the
        // next launch.
        val takeAway = shadowOf(activity).nextStartedActivity
        assertEquals(TakeAwayActivity::class.java.name, takeAway.component!!.className)
        // The gadget id travels inside the BUNDLE extra and is read back through
        // GadgetParamBundle.
        assertEquals(9L, GadgetParamBundle.getGadgetId(takeAway.getBundleExtra(BaseAppActivity.BUNDLE)))

        GadgetTransactionImpl(activity).onNewGadgetSelected("news", 1)
        val news = shadowOf(activity).nextStartedActivity
        assertEquals(GadgetActivity::class.java.name, news.component!!.className)
        assertEquals(NewsMainFragment::class.java.name, news.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
        assertEquals(1L, GadgetParamBundle.getGadgetId(news.getBundleExtra(BaseAppActivity.BUNDLE)))

        // An item opened as such goes to the parent screen's child screen, for that item.
        GadgetTransactionImpl(activity).openGadget("events", 3, 31, true)
        val event = shadowOf(activity).nextStartedActivity
        assertEquals(EventsDetailFragment::class.java.name, event.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
        // Item 31 reaches the child screen as its parent id.
        assertEquals(31L, GadgetParamBundle.getParentId(event.getBundleExtra(BaseAppActivity.BUNDLE)))

        GadgetTransactionImpl(activity).onNewGadgetSelected("poi", 3)
        val poi = shadowOf(activity).nextStartedActivity
        // The poi key is hosted by the activity variant without an action bar.
        assertEquals(GadgetActivityNoActionBar::class.java.name, poi.component!!.className)
        assertEquals(PoiDetailFragment::class.java.name, poi.getStringExtra(BaseAppActivity.FRAGMENT_NAME))

        GadgetTransactionImpl(activity).onNewGadgetSelected("no_such_gadget", 4)
        // An unknown key launches nothing and shows a toast instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("This gadget is not implemented yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun childScreenReplacesContainerOnBackStack() {
        val activity = host()
        val first = activity.supportFragmentManager.findFragmentById(R.id.container)
        activity.onGadgetChildSelected(PoiDetailFragment::class.java, Bundle(), true)
        // Fragment transactions are committed asynchronously, so pending ones must run before the
        // container is inspected.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotSame(first, activity.supportFragmentManager.findFragmentById(R.id.container))
        // The new back-stack entry is named after the fragment class that replaced the container.
        assertEquals(PoiDetailFragment::class.java.name, activity.supportFragmentManager.getBackStackEntryAt(0).name)
    }

    @Test
    fun subGadgetStripOpensItsGadgets() {
        // Gives gadget 1 the sub-gadgets 5 and 3, so row 0 should be gadget 5 and row 1 gadget 3.
        backend.gadget(1).add("sub_gadget_ids", JsonParser.parseString("[5, 3]"))
        val news = openGadget("news", 1)
        // The strip appears only after the screen's requests are answered, so the test polls until
        // it is visible.
        waitUntil { news.findViewById<RecyclerView>(R.id.rvGadgets)?.visibility == View.VISIBLE }
        val strip = news.findViewById<RecyclerView>(R.id.rvGadgets)
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out, so
        // the strip is laid out first.
        strip.layOut()
        // The strip keeps the order of the ids.
        assertEquals("Places", (strip.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        // Row 1 is gadget 3, whose events key leads to EventsMainFragment in a newly started
        // activity.
        strip.clickRow(1)
        assertEquals(EventsMainFragment::class.java.name, shadowOf(news).nextStartedActivity.getStringExtra(BaseAppActivity.FRAGMENT_NAME))

        // A gadget without sub-gadgets has no strip.
        val qrcodes = openGadget("qrcode", 7)
        waitUntil { qrcodes.supportFragmentManager.findFragmentById(R.id.subgadgets) == null }
    }

    /**
     * Starts the viewer from a host screen, then builds the ThemedActivity from the intent that
     * start launched, so the viewer receives the given URL.
     */
    private fun zoom(url: String): ThemedActivity {
        val starter = host()
        ZoomImageViewerFragment.start(starter, url)
        return Robolectric.buildActivity(ThemedActivity::class.java, shadowOf(starter).nextStartedActivity).setup().get()
    }

    @Test
    fun zoomViewerLoadsImageOrToastsFailure() {
        val viewer = zoom(backend.url() + "/images/photo.png")
        val progress = viewer.findViewById<ProgressBar>(R.id.progressBar)
        // The progress bar hides when loading ends, whether or not it succeeded, so having no
        // toast at that point means the load worked.
        waitUntil { progress.visibility == View.GONE }
        assertNull(ShadowToast.getTextOfLatestToast())

        val broken = zoom(backend.url() + "/images/missing.jpg")
        waitUntil { broken.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        // A missing file must produce the generic request-error toast.
        assertEquals(app.getString(R.string.error_request_error), ShadowToast.getTextOfLatestToast())

        // A page that is no picture fails with no exception to report.
        ShadowToast.reset()
        // Makes Robolectric's bitmap decoding reject bytes that are not image data, so that the
        // XML feed really fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val notAnImage = zoom(backend.url() + "/feeds/city.xml")
        waitUntil { notAnImage.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        // A decode failure must show the same request-error toast as a missing file.
        assertEquals(app.getString(R.string.error_request_error), ShadowToast.getTextOfLatestToast())
    }
}
