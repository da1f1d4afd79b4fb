/*
 * Tests the logged-in user's order history in the shop: the period tabs, an order's details and
 * reordering into the cart, all against orders seeded in the fake backend. openHistory logs in,
 * opens the shop and its history before any other helper runs. shown reads titles and statuses
 * from laid-out rows once the expected count appears, and cartUnits reads the backend cart to
 * check what a reorder added.
 */
package com.lannoren.appmakerstorenative.checkout

import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayOrderDetails
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayOrderHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class OrdersTest : CheckoutTestCase() {

    /**
     * Read again from the current fragment on each use, since the history's view is replaced when
     * the screen changes.
     */
    private val list: RecyclerView
        get() = current.view!!.findViewById(R.id.rvOrders)

    private fun openHistory() {
        logIn()
        openShop()
        activity.click(R.id.btnHistory)
        // Waits for the view as well as the fragment, because the list is looked up in that view.
        waitUntil { current is TakeAwayOrderHistory && current.view != null }
    }

    /**
     * Tab 0 is shown by default; tabs 1 and 2 reach further back, showing 2 and then 4 orders.
     */
    private fun showPeriod(position: Int) = current.view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()

    /** The order numbers and statuses the list shows, once it shows as many as expected. */
    private fun shown(count: Int): List<String> {
        // Both counts must match so that getChildAt covers every row; each entry reads like "Order
        // #1 New".
        waitUntil { list.adapter!!.itemCount == count && list.childCount == count }
        return (0 until count).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvTitle).text.toString() + " " + it.findViewById<TextView>(R.id.tvStatus).text
        }
    }

    private fun reorder(order: String) = row(list, order).findViewById<android.view.View>(R.id.btnReorder).performClick()

    /**
     * Maps product id to quantity; if a product appeared in two rows, associate would keep only
     * the last.
     */
    private fun cartUnits() = backend.data.getAsJsonObject("carts").getAsJsonObject(SessionToken.getSessionToken())
            .getAsJsonArray("rows").map { it.asJsonObject }.associate { it.get("product_id").asLong to it.get("quantity").asInt }

    @Test
    fun historyShowsThisWeeksOrdersAndOpensOne() {
        openHistory()
        assertEquals(listOf("Order #1 New"), shown(1))
        row(list, "Order #1").performClick()
        waitUntil { current is TakeAwayOrderDetails && current.view != null }
        val rows = current.view!!.findViewById<LinearLayout>(R.id.llItems)
        // Item options appear as separate lines, indented and prefixed with "+".
        assertEquals(listOf("Margherita (Large) × 1: 12.50 EUR", "  + Cheese × 1: 1.50 EUR", "Espresso × 2: 4.00 EUR"),
                (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })
        assertEquals("Total: 19.80 EUR", text(R.id.tvTotal))
    }

    @Test
    fun periodsReachBackAWeekAMonthOrAllNewestFirst() {
        openHistory()
        shown(1)
        showPeriod(1)
        assertEquals(listOf("Order #1 New", "Order #2 Approved"), shown(2))
        showPeriod(2)
        assertEquals(listOf("Order #1 New", "Order #2 Approved", "Order #3 Delivered", "Order #4 Denied"), shown(4))
    }

    @Test
    fun reorderPutsTheOrdersProductsIntoTheCart() {
        openHistory()
        showPeriod(2)
        shown(4)
        // Order #3 holds product 2002 three times; confirming the success dialog opens the cart.
        reorder("Order #3")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(string(R.string.take_away_add_to_cart_success), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { current is TakeAwayCartFragment }
        assertEquals(mapOf(2002L to 3), cartUnits())
    }

    @Test
    fun reorderLeavesOutRemovedProductsAndRefusesWhenNoneIsLeft() {
        openHistory()
        showPeriod(2)
        shown(4)
        // Order #2 still has one available product, so only 3001 × 2 is added, and the message
        // ends with the notice about unavailable products.
        reorder("Order #2")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.endsWith(string(R.string.some_products_are_not_available_anymore)))
        assertEquals(mapOf(3001L to 2), cartUnits())
        ShadowDialog.getLatestDialog().dismiss()

        // Order #4 has no available products left, so a toast shows and the cart keeps only what
        // the previous reorder added.
        reorder("Order #4")
        waitUntil { toast() == "The products of this order are no longer available" }
        assertEquals(mapOf(3001L to 2), cartUnits())
    }
}
