/*
 * Drives the shop's checkout from cart to placed order against the fake backend, then asserts on
 * what the backend stored: orders, cart rows and user points. Each test fills the backend cart
 * with addToCart, opens the checkout through the cart screen, picks delivery in the chooser shown
 * over it, then picks a payment and places the order with pay. Order counts start at four, so 5
 * means exactly one order was placed and 4 means none was. Totals in the backend are compared with
 * a 0.001 tolerance because they are stored as doubles.
 */
package com.lannoren.appmakerstorenative.checkout

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.StripeDialogFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayDeliveryChooserFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayOrderHistory
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayProcessOrderFragment
import com.stripe.android.view.CardMultilineWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CheckoutTest : CheckoutTestCase() {

    /**
     * Searches the fragment manager again on every call and returns null once the chooser is
     * removed, so the same helper serves both to wait for it to open and to wait for it to close.
     */
    private fun chooser() = activity.supportFragmentManager.fragments.filterIsInstance<TakeAwayDeliveryChooserFragment>().firstOrNull()

    /** Opens the delivery chooser over the checkout, picks a type (and an address), and continues. */
    private fun chooseDelivery(checkout: TakeAwayProcessOrderFragment, type: Int, address: String? = null) {
        checkout.view!!.click(R.id.btnDeliveryType)
        // The chooser's view is created asynchronously after the click, so it cannot be read right
        // away.
        waitUntil { chooser()?.view != null }
        val chooser = chooser()!!.view!!
        // type is a view id inside the chooser, either R.id.btnDeliveryType or R.id.btnPickupType;
        // an address row is picked only when one is given, which pickup calls leave out.
        chooser.click(type)
        if (address != null) {
            // row waits until the list has laid out a row showing this title.
            row(chooser.findViewById<RecyclerView>(R.id.rvDeliveryLocations), address).performClick()
        }
        chooser.click(R.id.btnContinue)
        // The chooser closes only when Continue passes its checks; waiting here makes the later
        // reads see the checkout with the new delivery.
        waitUntil { chooser() == null }
    }

    /**
     * The backend keeps one cart per session token, and its rows show whether an order emptied the
     * cart or left it untouched.
     */
    private fun cartRows() = backend.data.getAsJsonObject("carts").getAsJsonObject(SessionToken.getSessionToken()).getAsJsonArray("rows")

    @Test
    fun deliveryDiscountAndCashPlaceTheCartAsANewOrder() {
        logIn()
        addToCart(2002, 2)
        val checkout = openCheckout()
        // Two units cost 3.30 before delivery; choosing delivery to Home adds 3.50, which gives
        // the 6.80 below.
        assertEquals("Total: 3.30 EUR", text(R.id.tvTotal))
        chooseDelivery(checkout, R.id.btnDeliveryType, "Home")
        assertEquals("Delivery, Lindenstr. 5, Berlin", text(R.id.tvDelivery))
        assertEquals("Total: 6.80 EUR", text(R.id.tvTotal))

        checkout.view!!.click(R.id.btnDiscount)
        // The discount list opens as a started screen; the block taps its first row, and that
        // selection comes back to the checkout.
        finishStarted(activity) { discounts ->
            val list = discounts.findViewById<ListView>(android.R.id.list)
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        }
        assertEquals("Students", text(R.id.tvDiscount))
        // The Students discount takes 0.33 off 6.80 on screen, yet the stored order total below
        // stays 6.80.
        assertEquals("Total: 6.47 EUR", text(R.id.tvTotal))

        pay("Cash")
        waitUntil { current is TakeAwayOrderHistory }
        assertEquals(5, orders.size())
        assertEquals("new", lastOrder.get("status").asString)
        assertEquals("cash", lastOrder.get("payment_solution").asString)
        assertEquals(6.8, lastOrder.get("total").asDouble, 0.001)
        assertEquals("Lindenstr. 5", lastOrder.getAsJsonObject("delivery_location").get("address").asString)
        assertEquals("Tea", lastOrder.getAsJsonArray("items")[0].asJsonObject.get("name").asString)
        assertEquals(0, cartRows().size())
        assertEquals(28, user("anna").get("total_points").asInt)
    }

    @Test
    fun invoiceAndPaypalConfirmationPlaceTheOrder() {
        // There is no logIn here, so invoice and PayPal orders are placed for a guest cart.
        addToCart(2002, 1)
        val checkout = openCheckout()
        chooseDelivery(checkout, R.id.btnPickupType)
        pay("Invoice")
        // Invoice has no confirmation screen, so the test waits on the backend's order count
        // rather than on the UI.
        waitUntil { orders.size() == 5 }
        assertEquals("invoice", lastOrder.get("payment_solution").asString)

        addToCart(3001, 1)
        val paypal = openCheckout()
        chooseDelivery(paypal, R.id.btnPickupType)
        pay("PayPal")
        // The PayPal flow is unavailable under test and only shows a toast; the result it would
        // deliver is passed straight to onActivityResult, and its identifier becomes the order's
        // payment_id.
        assertEquals(string(R.string.error_paypal_unavailable), toast())
        paypal.onActivityResult(TakeAwayProcessOrderFragment.PAYPAL_REQUEST_CODE, Activity.RESULT_OK,
                Intent().putExtra(TakeAwayProcessOrderFragment.ARG_PAYPAL_IDENTIFIER, "PAY-42"))
        waitUntil { orders.size() == 6 }
        assertEquals("paypal", lastOrder.get("payment_solution").asString)
        assertEquals("PAY-42", lastOrder.get("payment_id").asString)
    }

    @Test
    fun stripeCardEndsUnpaidWithTheSdksErrorAndATokenPays() {
        addToCart(3001, 2)
        val checkout = openCheckout()
        chooseDelivery(checkout, R.id.btnPickupType)
        pay("Card")
        waitUntil { activity.supportFragmentManager.findFragmentByTag(StripeDialogFragment::class.java.name)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(StripeDialogFragment::class.java.name)!!
        // all flattens the card widget's view tree in layout order, so the EditTexts come as
        // number, expiry, CVC and postal code.
        val fields = all(dialog.view!!.findViewById<CardMultilineWidget>(R.id.cardInputWidget)).filterIsInstance<EditText>()
        listOf("4242424242424242", "12/30", "123", "10969").forEachIndexed { i, value -> fields[i].setText(value) }
        dialog.view!!.click(R.id.btnPurchase)
        // No cancel while the token is asked for
        val cancel = dialog.view!!.findViewById<android.view.View>(R.id.btnCancel)
        // Cancel is disabled while the token request is pending.
        assertFalse(cancel.isEnabled)
        // The token request goes to the Stripe SDK and ends in a toast with its error, hence the
        // long timeout; after that both buttons are enabled again and no order exists.
        waitUntil(30000) { toast() != null }
        assertTrue(dialog.view!!.findViewById<android.view.View>(R.id.btnPurchase).isEnabled && cancel.isEnabled)
        assertEquals(4, orders.size())

        dialog.view!!.click(R.id.btnCancel)
        // Cancel closes the dialog, and a token result sent to the checkout places the order with
        // that token as payment_id.
        checkout.onActivityResult(StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_OK,
                Intent().putExtra(StripeDialogFragment.STRIPE_TOKEN_ARG, "tok_visa"))
        waitUntil { orders.size() == 5 }
        assertEquals("stripe", lastOrder.get("payment_solution").asString)
        assertEquals("tok_visa", lastOrder.get("payment_id").asString)
        // Two units of product 3001 with pickup total 8.80, with no delivery price.
        assertEquals(8.8, lastOrder.get("total").asDouble, 0.001)
    }

    /** Logs in, opens the delivery chooser from a checkout, picks delivery to "Office" and continues. */
    private fun continueWithOffice(): View {
        // Unlike chooseDelivery, this neither waits for the chooser to close nor returns the
        // checkout, because the Office address fails the obligatory-field checks and the chooser
        // stays open; callers get its view so they can click in it again.
        logIn()
        addToCart(2002, 1)
        val checkout = openCheckout()
        checkout.view!!.click(R.id.btnDeliveryType)
        waitUntil { chooser()?.view != null }
        val chooser = chooser()!!.view!!
        // The delivery type must be selected before the address list is used.
        chooser.click(R.id.btnDeliveryType)
        row(chooser.findViewById<RecyclerView>(R.id.rvDeliveryLocations), "Office").performClick()
        chooser.click(R.id.btnContinue)
        return chooser
    }

    @Test
    fun addressMissingObligatoryFieldsGoesBackToTheForm() {
        continueWithOffice()
        val alert = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The alert lists each missing obligatory field on its own line after the message: here
        // Phone and Door code.
        assertEquals(string(R.string.error_delivery_fields_cant_be_blank) + "\nPhone\nDoor code", shadowOf(alert).message)
        // The positive button starts the location form for that address, hosted by a started
        // activity named by FRAGMENT_NAME, while the chooser stays open behind it.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val form = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DeliveryLocationFragment::class.java.name, form.getStringExtra(BaseAppActivity.FRAGMENT_NAME))
        assertTrue(chooser() != null)
    }

    @Test
    fun onlyDeliveryChecksTheLocationsObligatoryCustomFields() {
        // Without location_obligatories in gadget 9's settings, Phone is no longer required and
        // only Door code is missing.
        backend.gadget(9).getAsJsonObject("settings").remove("location_obligatories")
        val chooser = continueWithOffice()
        val alert = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(string(R.string.error_delivery_fields_cant_be_blank) + "\nDoor code", shadowOf(alert).message)
        // The negative button only dismisses the alert and leaves the chooser open.
        alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        // Pickup neither checks nor takes the location picked for delivery
        chooser.click(R.id.btnPickupType)
        chooser.click(R.id.btnContinue)
        waitUntil { chooser() == null }
        assertEquals("Pickup", text(R.id.tvDelivery))
    }

    @Test
    fun pickupAddsNoDeliveryPriceAndPointsMustSuffice() {
        logIn()
        addToCart(1002, 3)
        val checkout = openCheckout()
        chooseDelivery(checkout, R.id.btnPickupType)
        assertEquals("Pickup", text(R.id.tvDelivery))
        // Three units total 19.80, with no delivery price for pickup.
        assertEquals("Total: 19.80 EUR", text(R.id.tvTotal))

        // The order needs 10 points, so 9 fails with a toast; no order is placed (still 4) and the
        // cart row is kept.
        user("anna").addProperty("total_points", 9)
        pay("Points")
        waitUntil { toast() == "Not enough points: 10 needed, 9 available" }
        assertEquals(4, orders.size())
        assertEquals(1, cartRows().size())

        user("anna").addProperty("total_points", 25)
        // Points is still the selected payment, so only Place order is tapped again; 25 minus the
        // 10 needed leaves 15.
        checkout.view!!.click(R.id.btnPlaceOrder)
        waitUntil { orders.size() == 5 }
        assertEquals(19.8, lastOrder.get("total").asDouble, 0.001)
        assertEquals(15, user("anna").get("total_points").asInt)
    }
}
