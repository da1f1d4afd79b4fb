/*
 * Checks the QR code screens of gadget 7. The list opens a code's content screen, whose single
 * bottom button starts the intent for the code's type, and whose share menu item starts a chooser.
 * Content screens for items 72 to 75 are also opened directly, to check that each type shows its
 * own text and starts its own action. The last test checks that the content picture reloads when
 * its view returns from the back stack, and that a list row rebound to a code without an image
 * shows no picture. actionButton asserts that there is exactly one button before returning it.
 */
package com.lannoren.appmakerstorenative.media

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.gadgets.qrcode.QrcodeContentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QrcodeTest : MediaTestCase() {

    @Test
    fun listOpensCodeWithItsActionAndShare() {
        syncContent()
        val activity = openScreen(GadgetLoader.getFragmentNameByKey("qrcode"), 7)
        val list = list(activity)
        // The seeded gadget holds five codes.
        assertEquals(5, list.adapter!!.itemCount)
        val row = row(list, 0)
        assertEquals("Visit our site", (row.findViewById<TextView>(R.id.textViewQrcodeMainFragmentItem)).text.toString())

        row.performClick()
        // The click swaps in the content fragment, so the test waits until its text view exists.
        waitUntil { activity.findViewById<TextView>(R.id.textViewQrCodeContentFragment) != null }
        assertEquals("Visit our site", activity.title.toString())
        assertEquals("https://city.example/", activity.findViewById<TextView>(R.id.textViewQrCodeContentFragment).text.toString())
        actionButton(activity).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://city.example/", view.dataString)

        // Share goes through a chooser, so the real share intent is the EXTRA_INTENT nested inside
        // the started one.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share)
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://apps.example/appm/sampleapp#qrcode-71", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Each type shows its own text and starts its own action; a text code has no button. */
    @Test
    fun actionFollowsTheCodeType() {
        syncContent()
        // The third argument opens item 72's content screen directly, without going through the
        // list.
        val email = openScreen(QrcodeContentFragment::class.java.name, 7, 72)
        assertEquals("hello@city.example", email.findViewById<TextView>(R.id.textViewQrCodeContentFragment).text.toString())
        actionButton(email).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            // Scheme and scheme-specific part are compared as one pair.
            assertEquals("mailto" to "hello@city.example", it.data!!.scheme to it.data!!.schemeSpecificPart)
        }

        val text = openScreen(QrcodeContentFragment::class.java.name, 7, 73)
        assertEquals("guest-2026", text.findViewById<TextView>(R.id.textViewQrCodeContentFragment).text.toString())
        // A text code leaves the bottom bar empty, so actionButton's one-child check would fail
        // here.
        assertEquals(0, text.findViewById<LinearLayout>(R.id.linearLayoutBottomContentFragment).childCount)

        actionButton(openScreen(QrcodeContentFragment::class.java.name, 7, 74)).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel" to "+15550100", it.data!!.scheme to it.data!!.schemeSpecificPart)
        }

        val sms = openScreen(QrcodeContentFragment::class.java.name, 7, 75)
        assertEquals("Table for two", sms.findViewById<TextView>(R.id.textViewQrCodeContentFragment).text.toString())
        actionButton(sms).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("smsto" to "+15550101", it.data!!.scheme to it.data!!.schemeSpecificPart)
            // The message travels in the "sms_body" extra, apart from the number in the data URI.
            assertEquals("Table for two", it.getStringExtra("sms_body"))
        }
    }

    /** A code's picture loads again when its screen comes back from the back stack; a row bound to a code without one shows none. */
    @Test
    fun picturesFollowTheirViewsAndRows() {
        // The second seeded item loses its image, which is what the bind to position 1 below
        // relies on.
        backend.gadget(7).getAsJsonArray("items")[1].asJsonObject.remove("image")
        syncContent()
        val content = openScreen(QrcodeContentFragment::class.java.name, 7, 71)
        val picture = { content.findViewById<ImageView>(R.id.imageViewQrCodeContentFragment).drawable }
        waitUntil { picture() != null }
        // An empty fragment replaces the content screen on the back stack, destroying its view.
        content.supportFragmentManager.beginTransaction().replace(R.id.container, Fragment()).addToBackStack(null).commit()
        content.supportFragmentManager.executePendingTransactions()
        // Popping brings the content fragment back with a new view, which must load the picture
        // again.
        content.supportFragmentManager.popBackStackImmediate()
        // This wait gets a longer limit than the default, allowing time for the reload.
        waitUntil(10000) { picture() != null }

        val list = list(openScreen(GadgetLoader.getFragmentNameByKey("qrcode"), 7))
        val holder = list.findViewHolderForAdapterPosition(0)!!
        val image = holder.itemView.findViewById<ImageView>(R.id.imageViewQrcodeMainFragmentItem)
        waitUntil { image.drawable != null }
        // The adapter's type is not known here, and bindViewHolder needs a matching holder type,
        // so it is cast unchecked.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 1)
        assertNull(image.drawable)
    }

    private fun actionButton(activity: android.app.Activity): Button {
        val bottom = activity.findViewById<LinearLayout>(R.id.linearLayoutBottomContentFragment)
        // Exactly one button is expected, which makes the text code's empty bar a failure here.
        assertEquals(1, bottom.childCount)
        return bottom.getChildAt(0) as Button
    }
}
