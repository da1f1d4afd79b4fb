package com.lannoren.appmakerstorenative.checkout

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.account.AccountTestCase
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The shop (gadget 9) as the gadget list opens it, with products already in this installation's
 * cart, taken through its cart to the checkout.
 */
@Config(qualifiers = "w400dp-h1400dp")
abstract class CheckoutTestCase : AccountTestCase() {

    protected lateinit var activity: TakeAwayActivity
    /**
     * Every controller is kept so that closeShops destroys each shop, including a second one
     * opened in the same test.
     */
    private val shops = ArrayList<ActivityController<TakeAwayActivity>>()

    /** Closes the shops, so that no answer still on its way reaches the next test. */
    @After
    fun closeShops() {
        shops.forEach { it.pause().stop().destroy() }
        // Running the queued main-looper work now keeps late callbacks from landing in the next
        // test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This throws if R.id.container holds no fragment.
     */
    protected val current: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    protected val orders: JsonArray
        get() = backend.data.getAsJsonArray("orders")

    protected val lastOrder: JsonObject
        get() = orders.last().asJsonObject

    /** Puts units of a product into the backend's cart, as the shop's screens do. */
    protected fun addToCart(productId: Long, quantity: Int) {
        // Gadget 9 is the shop these tests open; its cart is keyed by the session token.
        app.getApiComponent().getApi().takeAwayAddToCart(9, TakeAwayAddToCartEntity().apply {
            apiSessionToken = SessionToken.getSessionToken()
            item.productId = productId
            item.quantity = quantity
        })
    }

    protected fun openShop(): TakeAwayActivity {
        loadApp()
        // A plain host activity builds the shop's start intent the way the gadget list does.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val shop = Robolectric.buildActivity(TakeAwayActivity::class.java, GadgetTransactionImpl(host).getStartIntent("take_away", 9))
        shops.add(shop)
        activity = shop.setup().get()
        return activity
    }

    /** The shop, its cart, then Continue to the checkout. */
    protected fun openCheckout(): TakeAwayProcessOrderFragment {
        openShop()
        activity.click(R.id.btnCart)
        // Continue is clicked only once the bottom container is shown.
        waitUntil { current is TakeAwayCartFragment && activity.findViewById<View>(R.id.llBottomContainer).isShown }
        activity.click(R.id.btnContinue)
        waitUntil { current is TakeAwayProcessOrderFragment }
        return current as TakeAwayProcessOrderFragment
    }

    /** Picks a payment by its title and places the order. */
    protected fun pay(title: String) {
        val view = current.view!!
        // The first TextView with this exact text wins, so payment titles must not repeat
        // elsewhere in the view.
        all(view).filterIsInstance<TextView>().first { it.text == title }.performClick()
        view.click(R.id.btnPlaceOrder)
    }

    protected fun text(id: Int): String = current.view!!.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first with the root first; the recursion follows children of every ViewGroup.
     */
    protected fun all(root: View): List<View> =
            listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** The laid-out row of a list that shows this text. */
    protected fun row(list: RecyclerView, text: String): View {
        // Only laid-out children are searched, which is why the config asks for a tall 1400dp
        // screen.
        var found: View? = null
        waitUntil {
            found = (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { row -> all(row).any { it is TextView && it.text == text } }
            found != null
        }
        return found!!
    }
}
