/*
 * Shared base for Take Away screens: it copies the gadget's settings into protected flags in
 * onCreate, hides the activity's category picker once the activity exists, and offers helpers for
 * the cart flow. openCart(order, count) rejects an order with no items, picks which gadget's cart
 * to show, saves the order through CartController and asks the user whether to view it. Navigation
 * goes through the host activity: it uses the bottom bar when the host implements
 * BottomBarInteractionListener, or starts a TakeAwayActivity for another gadget's cart.
 * singleThreadSpiceManager also depends on the host and throws unless the host is a
 * TakeAwayActivity.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster

abstract class TakeAwayBaseFragment : BaseRealmGadgetFragment(){

    /**
     * These flags keep their defaults when gadgetSettings is null. initGadgetSettings fills them
     * in onCreate, so they hold the gadget's values only from then on.
     */
    protected var currency = ""
    protected var showSubProducts = false
    protected var showCategoryPhoto = false
    protected var applyFFG = false
    protected var allowCustomPrices = false
    protected var allowPurchaseWithZeroPrice = false

    protected val gadgetName: String?
        get() = realmGadget?.title

    /** The host activity, an AppCompatActivity, for its support action bar. */
    protected val supportActivity: AppCompatActivity
        get() = activity as AppCompatActivity

    /**
     * Throws IllegalStateException unless the host is a TakeAwayActivity, so subclasses hosted
     * elsewhere must not read it.
     */
    val singleThreadSpiceManager: AppSpiceManager
        get() {
            val activity = activity

            if (activity is TakeAwayActivity)
                return activity.singleThreadSpiceManager

            throw IllegalStateException("If you call getSingleThreadSpiceManager(), parent activity should extend TakeAwayActivity")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initGadgetSettings()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ?. makes this a no-op in activities whose layout has no llCategoryPicker.
        activity.findViewById<View>(R.id.llCategoryPicker)?.visibility = View.GONE
    }

    private fun initGadgetSettings() {
        val gadgetSettings = gadgetSettings

        if (gadgetSettings != null) {
            currency = gadgetSettings.currency.code
            showSubProducts = gadgetSettings.isShowSubproducts
            showCategoryPhoto = gadgetSettings.isShowPhotoOnCategoryDetailsPage
            applyFFG = gadgetSettings.isApplyFFG
            allowCustomPrices = gadgetSettings.isAllowCustomPrices
            allowPurchaseWithZeroPrice = gadgetSettings.isAllowPurchaseWithZeroPrice
        }
    }

    /**
     * Saves the order (cart) and offers the user to open it. Opens the cart of the current
     * Take Away gadget if the order belongs to it, otherwise the first gadget of the order.
     *
     * @param takeAwayOrder Cart to save
     * @param deletedItemsCount If not 0 - notify user that some selected products with modifiers
     * are not available anymore.
     */
    fun openCart(takeAwayOrder: TakeAwayOrder?, deletedItemsCount: Int) {
        // A null order passes null items to ListUtils.isEmpty. When the items are judged empty,
        // the user gets an error toast and nothing is saved.
        if (ListUtils.isEmpty(takeAwayOrder?.items)) {
            val msgId = if (applyFFG)
                R.string.error_unable_add_products_to_cart_ffg
            else
                R.string.error_unable_add_products_to_cart
            Toaster.showError(activity, getString(msgId))
            return
        }

        val tiedGadgetId = getTAGadgetIdToOpen(takeAwayOrder)

        // 0 means the order names no gadget, so nothing is saved and no message is shown.
        if (tiedGadgetId == 0L)
            return

        val isCartToTheCurrentTAGadget = tiedGadgetId == gadgetId

        // The cart is stored under the current gadgetId even when the dialog will offer another
        // gadget's cart.
        CartController.getInstance().updateCart(takeAwayOrder, realm, gadgetId)

        var msg = getString(if (applyFFG) R.string.take_away_add_to_cart_success_ffg else R.string.take_away_add_to_cart_success)

        // Example: a deletedItemsCount of 2 turns the success text into two lines, the second
        // warning that some products are no longer available. A count of 0 or less adds nothing.
        if (deletedItemsCount > 0)
            msg += ".\n" + getString(R.string.some_products_are_not_available_anymore)

        AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(
                        if (applyFFG) R.string.take_away_view_cart_ffg else R.string.take_away_view_cart,
                        DialogInterface.OnClickListener { dialog, which ->
                            if (isCartToTheCurrentTAGadget) {
                                // For the same gadget, the helper switches bottom-bar tabs within
                                // this activity instead of starting a new one.
                                openCart()
                                return@OnClickListener
                            }
                            // For another gadget, a TakeAwayActivity is started for that gadget's
                            // cart.
                            TakeAwayActivity.startFromCart(activity, tiedGadgetId, true)
                        })
                .setNeutralButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> })
                .show()
    }

    /**
     * Picks the gadget whose cart to open: the current gadgetId if the order's widgets list
     * contains it, else the list's first entry, else 0. Example: widgets [5, 9] with gadgetId 9
     * gives 9, and with gadgetId 3 gives 5; null or empty widgets give 0.
     */
    private fun getTAGadgetIdToOpen(takeAwayOrder: TakeAwayOrder?): Long {
        val taGadgetsIds = takeAwayOrder?.widgets

        if (taGadgetsIds != null) {
            val id = taGadgetsIds.firstOrNull{it == gadgetId} // To open current gadget cart

            if (id != null)
                return id
            else if (taGadgetsIds.firstOrNull() != null) // id not found in the takeAwayOrder.widgets list. Open first one
                return taGadgetsIds.firstOrNull()!!
        }

        return 0L
    }

    protected fun openCart() {
        val activity = activity

        // When the host doesn't implement BottomBarInteractionListener this does nothing, and the
        // same holds for openRootLevel.
        if (activity is BottomBarInteractionListener)
            activity.openFragmentById(R.id.btnCart)
    }

    protected fun openRootLevel() {
        val activity = activity

        if (activity is BottomBarInteractionListener)
            activity.openFragmentById(R.id.btnProducts)
    }
}
