/*
 * Robolectric tests of putting the shop's products in the cart and of the cart screen. Units are
 * added from the product detail, from the list's plus and minus buttons, or straight on the
 * backend with backendAdd. Each test checks that three counts stay in step: the row's counter, the
 * toolbar badge and the backend's cart rows. It also checks the limits: stock, a per-order
 * maximum, a minimum quantity and a price of the user's own. Taps sleep past
 * TakeAwayItemFragment.SEND_RESPONSE_THRESHOLD so that each one counts on its own.
 */
package com.lannoren.appmakerstorenative.takeaway

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayProcessOrderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShopCartTest : ShopTestCase() {

    /**
     * Opens a category from the list now shown, then one of its products, and waits for that
     * product's detail.
     */
    private fun openItem(category: String, title: String) {
        waitForTitles(category)
        row(category).performClick()
        waitForTitles(title)
        row(title).performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == title }
    }

    private fun tap(id: Int) {
        view(id).performClick()
        // Lets the click's work queued on the main looper run before the pause.
        idle()
        // Taps closer than half a second are taken as one
        Thread.sleep(TakeAwayItemFragment.SEND_RESPONSE_THRESHOLD + 20L)
    }

    private fun plus(title: String) {
        // A list button: it does its work without the looper being idled here, and the callers
        // wait on the result afterwards.
        row(title).findViewById<View>(R.id.btnPlus).performClick()
        Thread.sleep(TakeAwayItemFragment.SEND_RESPONSE_THRESHOLD + 20L)
    }

    private fun minus(title: String) {
        row(title).findViewById<View>(R.id.btnMinus).performClick()
        Thread.sleep(TakeAwayItemFragment.SEND_RESPONSE_THRESHOLD + 20L)
    }

    private fun count(title: String) = row(title).findViewById<TextView>(R.id.tvCount).let {
        // A hidden counter reads as "", so a product that is not in the cart compares like an
        // empty badge.
        if (it.visibility == View.VISIBLE) it.text.toString() else ""
    }

    private fun openCart() {
        activity.findViewById<View>(R.id.btnCart).performClick()
        // The cart fragment alone is not enough: its bottom container must be shown before tax and
        // total are read.
        waitUntil { current is TakeAwayCartFragment && view(R.id.llBottomContainer).visibility == View.VISIBLE }
    }

    @Test
    fun itemDetailShowsTheProduct() {
        openShop()
        openItem("Pizza", "Margherita")
        assertEquals("Tomato, mozzarella, basil", text(R.id.tvSubtitle))
        assertEquals("Chef's choice", text(R.id.tvStatus))
        assertEquals("Pizza", text(R.id.tvCategory))
        val sizes = view(R.id.spinnerPrice) as Spinner
        assertEquals(View.VISIBLE, sizes.visibility)
        // Two sizes for Margherita in the spinner.
        assertEquals(2, sizes.adapter.count)
        val options = view(R.id.llSubproducts) as LinearLayout
        assertEquals(2, options.childCount)
        // The first option group is a radio group of two choices, so only one of them can be
        // picked.
        assertEquals(2, find<RadioGroup>(options.getChildAt(0))!!.childCount)
        // The second group holds check boxes and no radio buttons, so any number of them can be
        // picked.
        assertTrue(find<RadioButton>(options.getChildAt(1)) == null && find<CheckBox>(options.getChildAt(1)) != null)
        assertEquals(View.VISIBLE, view(R.id.webViewDescription).visibility)

        selectMenu(R.id.menu_item_share)
        val chooser = shadowOf(activity).nextStartedActivity
        // The shared text is expected to end in the path of gadget 9's product 1001, Margherita.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/take_away/9/item/1001"))

        val photo = view(R.id.ivPicture) as ImageView
        assertEquals(View.VISIBLE, photo.visibility)
        // Down and up are 2 px apart, and the test expects this to count as a tap that opens
        // ThemedActivity.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 12f, 0))
        assertEquals(ThemedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A discounted price shows with its initial price
        activity.onBackPressed()
        row("Marinara").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Marinara" }
        assertEquals("6.00", text(R.id.tvPrice))
        assertEquals("7.50", text(R.id.tvInitialPrice))
        assertEquals(View.VISIBLE, view(R.id.llSaleBadge).visibility)
        // Its neighbour shows sizes and no sale
        drag(view(R.id.scrollView), 300f)
        waitUntil { text(R.id.tvTitle) == "Margherita" }
        assertEquals(View.GONE, view(R.id.llSaleBadge).visibility)
    }

    @Test
    fun addFromTheDetailWithSizeOptionsAndCustomPrice() {
        openShop()
        openItem("Pizza", "Margherita")
        (view(R.id.spinnerPrice) as Spinner).setSelection(1)
        val options = view(R.id.llSubproducts) as LinearLayout
        // The radio buttons carry their option's id, since the row then lists subproduct 212 with
        // the checked box's 221.
        find<RadioGroup>(options.getChildAt(0))!!.check(212)
        find<CheckBox>(options.getChildAt(1))!!.isChecked = true
        tap(R.id.btnAddToCartMain)
        waitUntil { serverUnits(1001) == 1 }
        val row = serverCart().getAsJsonArray("rows")[0].asJsonObject
        assertEquals(12L, row.get("size_id").asLong)
        assertEquals(listOf(212L, 221L), row.getAsJsonArray("subproducts").map { it.asJsonObject.get("subproduct_id").asLong })
        waitUntil { text(R.id.tvCountInCart) == "1" && badge() == "1" }
        // A further unit is added with the second button and is expected to reach both the backend
        // and the badge.
        tap(R.id.btnAddToCart)
        waitUntil { serverUnits(1001) == 2 && badge() == "2" }

        // A price of one's own is asked for before the first unit
        activity.onBackPressed()
        // Two steps back, from the detail to the Pizza list and then to the top level.
        activity.onBackPressed()
        // Desserts opens Cakes in its place, so Cake of the day is in the list at once.
        openItem("Desserts", "Cake of the day")
        tap(R.id.btnAddToCartMain)
        val priceDialog = dialog() as AlertDialog
        // A decimal comma is accepted: 5,5 is expected to show as 5.50 and reach the backend as
        // 5.5.
        find<EditText>(priceDialog.window!!.decorView)!!.setText("5,5")
        priceDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("5.50", text(R.id.tvPrice))
        // The first tap only asked for the price; this one adds the unit.
        tap(R.id.btnAddToCartMain)
        waitUntil { serverUnits(3003) == 1 }
        // The row just added is the last of the cart.
        assertEquals(5.5f, serverCart().getAsJsonArray("rows").last().asJsonObject.get("custom_price").asFloat)
    }

    @Test
    fun fastPlusAndMinusKeepListBadgeAndServerInStep() {
        openShop()
        waitForTitles("Pizza")
        row("Pizza").performClick()
        waitForTitles("Marinara")
        plus("Marinara")
        plus("Marinara")
        waitUntil { serverUnits(1002) == 2 && count("Marinara") == "2" && badge() == "2" }
        minus("Marinara")
        waitUntil { serverUnits(1002) == 1 && count("Marinara") == "1" && badge() == "1" }
    }

    @Test
    fun stockAndPerOrderMaximumRefuseAndRollBack() {
        // Changed on the seed, before openShop loads it.
        shop.getAsJsonObject("settings").addProperty("allow_custom_prices", false)
        openShop()
        waitForTitles("Drinks")
        row("Drinks").performClick()
        waitForTitles("Cold drinks")
        row("Cold drinks").performClick()
        waitForTitles("Lemonade")
        // Lemonade: 3 in stock, at most 2 an order; the third + is taken back
        repeat(3) { plus("Lemonade") }
        // The refused third unit is expected to bring a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "This product is not available" }
        waitUntil { count("Lemonade") == "2" && badge() == "2" }
        assertEquals(2, serverUnits(2003))

        // The detail refuses a third at once
        row("Lemonade").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvCountInCart) == "2" }
        // The detail shows the stock, 3, and keeps refusing above the maximum of 2 from the cart
        // count it shows.
        assertEquals("3", text(R.id.tvRemainQuantity))
        tap(R.id.btnAddToCart)
        // Refused on the device: the toast is there at once, with no wait for the backend.
        assertEquals("You have reached the maximum quantity of this product per order", ShadowToast.getTextOfLatestToast())
        assertEquals("2", text(R.id.tvCountInCart))

        // Stock sold meanwhile: the backend refuses the add and the count goes back
        activity.onBackPressed()
        row("Water").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Water" }
        assertEquals("6 pcs", text(R.id.tvPiecesInPack))
        assertEquals(View.GONE, view(R.id.tvRemainQuantity).visibility)
        // The change is made on the backend only, after the screen loaded, so the app still offers
        // the product and the refusal has to come from the backend.
        product(2004).addProperty("remaining_quantity", 0)
        tap(R.id.btnAddToCartMain)
        waitUntil { ShadowToast.getTextOfLatestToast() == "This product is not available" }
        // Water's count disappears while the badge keeps Lemonade's 2 units.
        waitUntil { view(R.id.tvCountInCart).visibility == View.GONE && badge() == "2" }
        assertEquals(0, serverUnits(2004))

        // Refused after a swipe to Lemonade: Water's unit goes, Lemonade's stay
        val toasts = ShadowToast.shownToastCount()
        // While this block holds the backend object's monitor, any backend code synchronized on it
        // waits, so the answer to Water's add can only come after the swipe to Lemonade.
        synchronized(backend) {
            tap(R.id.btnAddToCartMain)
            drag(view(R.id.scrollView), 300f)
            waitUntil { text(R.id.tvTitle) == "Lemonade" }
        }
        // Any new toast counts here, since the check is on the toast count, not on its text.
        waitUntil { ShadowToast.shownToastCount() > toasts }
        // Lemonade, now on screen, keeps its 2 units.
        assertEquals("2", text(R.id.tvCountInCart))
        assertEquals("2", badge())
    }

    @Test
    fun removingDownToTheMinimumAsksFirst() {
        openShop()
        openItem("Desserts", "Brownies")
        assertEquals("The minimum amount to order is 2", text(R.id.tvBaseQty))
        (view(R.id.scrollView) as ScrollView).scrollTo(0, 100000)
        drag(view(R.id.scrollView), -300f)
        waitUntil { text(R.id.tvTitle) == "Cake of the day" }
        // Cake of the day has no minimum, so the line is hidden.
        assertEquals(View.GONE, view(R.id.tvBaseQty).visibility)
        activity.onBackPressed()
        plus("Brownies")
        plus("Brownies")
        waitUntil { serverUnits(3002) == 2 && count("Brownies") == "2" }
        minus("Brownies")
        val confirm = dialog() as AlertDialog
        // Declining leaves the count at 2.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("2", count("Brownies"))
        minus("Brownies")
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once confirmed, the unit is removed on the backend and on the row.
        waitUntil { serverUnits(3002) == 1 && count("Brownies") == "1" }
    }

    @Test
    fun cartListsRowsComputesTaxRemovesAndContinues() {
        openShop()
        // Put on the backend before the cart opens, so the cart loads these rows: 2 Large
        // Margheritas with both options, then 3 Teas.
        backendAdd(1001, 12, listOf(212, 221), 2)
        backendAdd(2002, null, emptyList(), 3)
        openCart()
        val rv = list
        // Each option shows as a row of its own under its product.
        assertEquals(listOf("Margherita (Large)", "Thick", "Cheese", "Tea"), titles(rv))
        // 2 x (12.50 + 1.00 + 1.50) + 3 x 1.50 = 34.50, and 10% VAT on top
        assertEquals("VAT 10.0%: 3.45 EUR", text(R.id.tvTax))
        // 34.50 + 3.45 = 37.95.
        assertEquals("Total: 37.95 EUR", text(R.id.tvTotal))
        // 2 + 3 units.
        assertEquals("5", badge())

        row("Tea", rv).findViewById<View>(R.id.btnRemove).performClick()
        waitUntil { serverUnits(2002) == 0 }
        // 2 x 15.00 = 30.00, plus 3.00 VAT.
        assertEquals("Total: 33.00 EUR", text(R.id.tvTotal))
        row("Margherita (Large)", rv).findViewById<View>(R.id.btnPlus).performClick()
        // 3 x 15.00 = 45.00, plus 4.50 VAT; it is read with no wait, so the total is expected to
        // change at once on the device.
        assertEquals("Total: 49.50 EUR", text(R.id.tvTotal))

        // An option's row goes from the total too
        row("Cheese", rv).findViewById<View>(R.id.btnRemove).performClick()
        // Cheese's 1.50 leaves 3 x 13.50 = 40.50, plus 4.05 VAT.
        assertEquals("Total: 44.55 EUR", text(R.id.tvTotal))

        view(R.id.btnContinue).performClick()
        waitUntil { current is TakeAwayProcessOrderFragment }
        // By the time the order goes on, the backend has the third unit added with the plus.
        assertEquals(3, serverUnits(1001))
    }

    @Test
    fun includedTaxIsPartOfTheTotalAndUnavailableRowsGo() {
        backend.gadget(9).getAsJsonObject("settings").addProperty("tax_is_included", true)
        openShop()
        backendAdd(2002, null, emptyList(), 2)
        backendAdd(2001, null, emptyList(), 1)
        // Made unavailable after it is in the cart, so the cart has to drop it.
        product(2001).addProperty("remaining_quantity", 0)
        openCart()
        assertEquals(listOf("Tea"), titles())
        // 3.00 holds 3.00 x 10 / 110 of tax
        assertEquals("VAT 10.0%: 0.27 EUR", text(R.id.tvTax))
        assertEquals("Total: 3.00 EUR", text(R.id.tvTotal))
        // The unavailable row is also expected to be removed on the backend.
        waitUntil { serverUnits(2001) == 0 }
    }

    /** What another screen of this installation put in the cart. */
    private fun backendAdd(product: Long, size: Long?, options: List<Int>, quantity: Int) {
        // Uses the app's own API client and session token, so the rows land in the same cart that
        // serverCart reads; a null size means a product without sizes.
        app.getApiComponent().getApi().takeAwayAddToCart(9, TakeAwayAddToCartEntity().apply {
            apiSessionToken = SessionToken.getSessionToken()
            item.productId = product
            item.pricedSizeId = size
            item.subProductIds = options
            item.quantity = quantity
        })
    }
}
