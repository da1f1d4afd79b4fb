/*
 * Shows the take-away cart for one gadget: it loads the cart from the server, turns its order
 * items into adapter rows, and keeps the order totals and the server in step as the user edits.
 * initAndStartRequest fetches the cart and saves it through CartController, then
 * processCartResponse builds the rows and sets the adapter callback. Each removal updates three
 * things in order: the adapter rows, the shared mTakeAwayOrder model and the server via
 * startRemoveRequest. mTakeAwayOrder is the state that calcAndSetTotal, generateCartEntity and the
 * availability checks all read. Pressing Continue sends updated quantities, and only then opens
 * the process-order screen; onPause also sends quantities while mAutoUpdateCart is set.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.CartAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRemoveItemFromCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

import java.util.ArrayList
import java.util.Locale

/**
 * Also handles clicks itself; onClick only reacts to btnContinue, the one view this listener is
 * set on.
 */
class TakeAwayCartFragment : TakeAwayBaseFragment(), View.OnClickListener {

    /**
     * Cart as returned by the server and then edited in place by removals and quantity trimming;
     * it stays null until a non-empty cart arrives, and every method that ends in !! on it depends
     * on that.
     */
    private var mTakeAwayOrder: TakeAwayOrder? = null
    private var mCartAdapter: CartAdapter? = null
    /**
     * When false, pressing Continue with unavailable items only shows an error toast instead of
     * offering the removal dialog.
     */
    private var mAllowUnavailable: Boolean = false
    /**
     * Together with the CustomAppVerifier.isWeGou() check, this chooses the grouped
     * available/unavailable layout over the trimming layout in processCartResponse.
     */
    private var mUpdatedCartLogic: Boolean = false
    /**
     * Set when the view is created and cleared once Continue starts a real order update; onPause
     * pushes quantities to the server only while it is true.
     */
    private var mAutoUpdateCart: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Runs before any view exists, so the flags are ready by the time the first cart response
        // is processed.
        initSettings()
    }

    /**
     * If gadgetSettings is null, both flags keep their default of false.
     */
    private fun initSettings() {
        val gadgetSettings = gadgetSettings
        gadgetSettings?.let {
            mAllowUnavailable = it.isAllowUnavailable
            mUpdatedCartLogic = it.isUpdatedCartLogic
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null view is returned while the back stack is popping, so the framework skips
        // onViewCreated and no request is started.
        if (isPoppingBackStack || inflater == null)
            return null

        return inflater.inflate(R.layout.fragment_gadget_take_away_cart, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scrolling is left to the enclosing layout because nested scrolling is turned off for the
        // product list.
        getView()!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager = LinearLayoutManager(activity)
        getView()!!.findViewById<RecyclerView>(R.id.rvProducts).itemAnimator = DefaultItemAnimator()
        getView()!!.findViewById<RecyclerView>(R.id.rvProducts).isNestedScrollingEnabled = false
        getView()!!.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
        getView()!!.findViewById<TextView>(android.R.id.empty).setText(
                if (applyFFG) R.string.take_away_cart_empty_ffg else R.string.take_away_cart_empty
        )

        // Set before the first load so that leaving the screen pushes any quantity changes even
        // before Continue is pressed.
        mAutoUpdateCart = true
        initAndStartRequest()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Same back-stack guard as onCreateView, so the title is not reset while the fragment is
        // being popped.
        if (!isPoppingBackStack) {
            initActionBar()
        }
    }

    private fun initActionBar() {
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowCustomEnabled(false)
        }

        // The title text depends on applyFFG, in the same way as the empty-state text in
        // onViewCreated.
        ActionBarUtils.setTitle(
                activity,
                getString(if (applyFFG) R.string.take_away_cart_ffg else R.string.take_away_cart)
        )
    }

    /**
     * Load cart data from server and pass them to {@link #processCartResponse(TakeAwayOrder)} method
     * to validate them and init views.
     */
    private fun initAndStartRequest() {
        // Hides the bottom container until the response is handled; stopProgress shows it again.
        startProgress()

        val request = TakeAwayShowCartItemsRequest(gadgetId)
        singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                // If the view is already gone, the method returns before stopProgress, so nothing
                // is touched on a detached fragment.
                val rootView = view ?: return
                Snackbar.make(rootView, errorResponse.error.message, Snackbar.LENGTH_LONG)
                        .show()
                stopProgress(true)
            }

            override fun onRequestSuccess(result: TakeAwayOrder) {
                // The response is ignored once the fragment is detached; otherwise the local cart
                // copy is saved first and the rows are built from the same object.
                if (isAdded) {
                    CartController.getInstance().updateCart(result, realm, gadgetId)
                    processCartResponse(result)
                }
            }
        })
    }

    /**
     * Filter the given list of orderItems and return list of CartItems that can be added into the adapter
     *
     * @param orderItems
     * @param available  define which items leave for processing, true - will process items that are available,
     * false - items that are unavailable
     */
    private fun getAvailableOrders(orderItems: List<OrderItem>, available: Boolean): List<CartAdapter.CartItem> {
        val cartItems = ArrayList<CartAdapter.CartItem>()

        // Keeps only items whose available flag matches the argument; they are not trimmed or
        // removed here.
        val filtered = orderItems.filter { it.available == available }

        for (item in filtered) {
            val addedWidgetId = item.product?.addedWidgetId
            // Each sub-product row carries its parent's itemId and addedWidgetId, so deleting a
            // product can later find and drop its sub-rows by orderItemId.
            cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_PRODUCT, item, addedWidgetId, item.itemId, item.available))
            val subProducts = item.subProducts
            if (subProducts != null) {
                for (subItem in subProducts) {
                    cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_SUBPRODUCT, subItem, addedWidgetId, item.itemId, item.available))
                }
            }
        }

        return cartItems
    }

    /**
     * Method validate given list of orderItems. It check is product not out of stock, is product
     * have quantities. If quantity of a product exceed maxAvailableQuantity, quantity will set to
     * maxAvailableQuantity.
     *
     * @param orderItems the given list of orderItems for validation
     * @return validated list of CartItems that ready to be added in the adapter
     */
    private fun getAllOrdersWithTrimmedQuantity(orderItems: MutableList<OrderItem>): List<CartAdapter.CartItem> {
        // Changes the given list in place: dropped items are removed from mTakeAwayOrder.items as
        // well, so totals and the update body never see them.
        val cartItems = ArrayList<CartAdapter.CartItem>()

        val iterator = orderItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            var addedWidgetId: Long? = null
            val product = item.product
            if (product != null) {
                addedWidgetId = product.addedWidgetId
                // Unavailable items are deleted on the server at once and skipped, and their
                // sub-products are dropped with them.
                if (!item.available) {
                    startRemoveRequest(item)
                    iterator.remove()
                    continue
                }

                // A maxAvailableQuantity of 0 means nothing is left and the item is removed like
                // an unavailable one. Integer.MAX_VALUE is treated as no cap. Otherwise a quantity
                // of 5 with a maximum of 3 becomes 3.
                if (!product.isQuantityNotLimited) {
                    val maxAvailableQuantity: Int = product.maxAvailableQuantity
                    if (maxAvailableQuantity == 0) {
                        startRemoveRequest(item)
                        iterator.remove()
                        continue
                    } else if (maxAvailableQuantity < Integer.MAX_VALUE && item.quantity > maxAvailableQuantity) {
                        item.quantity = maxAvailableQuantity
                    }
                }
            }
            // An item without a product skips all checks and is added with a null addedWidgetId.
            cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_PRODUCT, item, addedWidgetId, item.itemId, item.available))
            val subProducts = item.subProducts
            if (subProducts != null) {
                for (subItem in subProducts) {
                    cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_SUBPRODUCT, subItem, addedWidgetId, item.itemId, item.available))
                }
            }
        }
        return cartItems
    }

    /**
     * Method create and set to adapter a list of CartItems as previously process cart items, and set
     * listener for callback from adapter.
     *
     * @param takeAwayOrder the given cart order which contain cart data
     */
    private fun processCartResponse(takeAwayOrder: TakeAwayOrder?) {
        // A null or empty cart shows the empty state and leaves mTakeAwayOrder as it was.
        if (takeAwayOrder == null || ListUtils.isEmpty(takeAwayOrder.items)) {
            stopProgress(true)
            return
        }

        mTakeAwayOrder = takeAwayOrder
        val cartItems: List<CartAdapter.CartItem>
        // Grouped layout: if any unavailable items exist, the rows are the unavailable header, the
        // unavailable items, then the available header and the available items, with the second
        // header only when available items exist. Without unavailable items there are no headers.
        // Nothing is trimmed or removed from the server in this branch.
        if (mUpdatedCartLogic && CustomAppVerifier.isWeGou()) {
            val availableOrders = getAvailableOrders(mTakeAwayOrder!!.items, true)
            val unavailableOrders = getAvailableOrders(mTakeAwayOrder!!.items, false)

            if (!unavailableOrders.isEmpty()) {
                // The extra 2 slots are the two header rows.
                val headeredItems = ArrayList<CartAdapter.CartItem>(availableOrders.size + unavailableOrders.size + 2)

                // Header rows have a null orderItem, an id of 0 and count as unavailable, so
                // removeAllUnavailable also drops them.
                headeredItems.add(CartAdapter.CartItem(CartAdapter.TYPE_HEADER_UNAVAILABLE, null, null, 0L, false))
                headeredItems.addAll(unavailableOrders)

                if (!availableOrders.isEmpty()) {
                    headeredItems.add(CartAdapter.CartItem(CartAdapter.TYPE_HEADER_AVAILABLE, null, null, 0L, false))
                    headeredItems.addAll(availableOrders)
                }
                cartItems = headeredItems
            } else {
                cartItems = availableOrders
            }
        } else {
            cartItems = getAllOrdersWithTrimmedQuantity(mTakeAwayOrder!!.items)
        }

        // A new adapter is made for each processed response, so rows from an earlier load are
        // replaced, not merged.
        mCartAdapter = CartAdapter(activity, realm)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).adapter = mCartAdapter

        mCartAdapter!!.setData(cartItems)
        mCartAdapter!!.setCartCallback(object : CartAdapter.CartCallback {
            private fun removeCartItemFromAdapter(itemToRemove: CartAdapter.CartItem) {
                val orderItemToRemove = itemToRemove.orderItem
                // Every removal shifts the following adapter positions left by one.
                if (itemToRemove.isProduct) {
                    // Removing a product drops it and every sub-row that shares its itemId. The
                    // notified position is the original index minus the rows already removed. For
                    // example, rows at 2 and 3 are both notified at 2.
                    var viewHolderPosition = 0
                    var viewHoldersRemoved = 0
                    val iterator = mCartAdapter!!.data.iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if (item.orderItemId == orderItemToRemove.itemId) {
                            iterator.remove()
                            mCartAdapter!!.notifyItemRemoved(viewHolderPosition - viewHoldersRemoved++)
                        }
                        ++viewHolderPosition
                    }
                } else {
                    // A sub-product removes only its own row, found by equality.
                    val itemIndex = mCartAdapter!!.data.indexOf(itemToRemove)
                    mCartAdapter!!.data.remove(itemToRemove)
                    mCartAdapter!!.notifyItemRemoved(itemIndex)
                }
            }

            // Header rows are removed in one pass and the whole list is refreshed, since their
            // positions are not tracked.
            private fun removeHeaders() {
                var hasRemovedHeaders = false
                val iterator = mCartAdapter!!.data.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item.type == CartAdapter.TYPE_HEADER_AVAILABLE || item.type == CartAdapter.TYPE_HEADER_UNAVAILABLE) {
                        iterator.remove()
                        hasRemovedHeaders = true
                    }
                }
                if (hasRemovedHeaders)
                    mCartAdapter!!.notifyDataSetChanged()
            }

            // The rows are removed first, then the model, so the unavailable check below sees the
            // updated mTakeAwayOrder; headers go once no unavailable item is left.
            override fun onCartItemRemoved(itemToRemove: CartAdapter.CartItem) {
                removeCartItemFromAdapter(itemToRemove)
                removeItem(itemToRemove)
                if (!isUnavailableProductsInCart) {
                    removeHeaders()
                }
            }


            override fun onRemoveAllUnavailable() {
                removeAllUnavailable()
            }

            override fun recalculate() {
                calcAndSetTotal()
            }
        })
        calcAndSetTotal()
        stopProgress(cartItems.isEmpty())
    }

    /**
     * Every row whose isAvailable is false is removed, headers included. Only rows with an
     * orderItem are passed to removeItem, which updates the model and the server.
     */
    private fun removeAllUnavailable() {
        val iterator = mCartAdapter!!.data.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (!item.isAvailable) {
                iterator.remove()
                if (item.orderItem != null) {
                    removeItem(item)
                }
            }
        }
        mCartAdapter!!.notifyDataSetChanged()
    }

    /**
     * For a product, the item leaves the order and the local cart store. For a sub-product, it is
     * removed from the subProducts of the parent found by orderItemId. The server removal request
     * is sent in both cases.
     */
    private fun removeItem(itemToRemove: CartAdapter.CartItem) {
        val orderItemToRemove = itemToRemove.orderItem
        val isProduct = itemToRemove.isProduct
        if (isProduct) {
            mTakeAwayOrder!!.items.remove(orderItemToRemove)
            CartController.getInstance().removeProduct(realm, gadgetId, orderItemToRemove.product)
        } else {
            mTakeAwayOrder!!.items.find { it.itemId == itemToRemove.orderItemId }?.subProducts?.remove(orderItemToRemove)
        }
        startRemoveRequest(orderItemToRemove)
        // Only a product removal can empty the order, and an empty order shows the empty state.
        if (isProduct) {
            if (mTakeAwayOrder!!.items.isEmpty()) {
                stopProgress(true)
            }
        }
    }

    /**
     * Creates a remove cart item request and execute it.
     * @param orderItem contains information about product for remove it
     */
    private fun startRemoveRequest(orderItem: OrderItem) {
        // The server identifies the row by item type and id; the result is not used and failures
        // go to the base listener.
        val request = TakeAwayRemoveItemFromCartRequest(gadgetId, orderItem.itemType, orderItem.itemId)
        singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                super.onRequestFailure(statusCode, errorResponse)
            }

            override fun onNoNetwork() {
                super.onNoNetwork()
            }

            override fun onRequestSuccess(result: Void?) {}
        })
    }

    /**
     * Computes the totals from mTakeAwayOrder, not from the adapter rows, so any changes must
     * already be applied to the model before it runs.
     */
    private fun calcAndSetTotal() {
        if (mTakeAwayOrder == null)
            return
        val currency = currency
        val itemList = mTakeAwayOrder!!.items
        val taxPercent = mTakeAwayOrder!!.taxPercent.toFloat()
        val taxIsNotIncluded = !mTakeAwayOrder!!.taxIsIncluded

        var totalItems = 0
        var subTotal = 0f

        for (it in itemList) {
            // The count covers only top-level quantities; sub-products add to the price but not to
            // the count.
            totalItems += it.quantity
            subTotal += it.price * it.quantity

            if (it.subProducts != null)
                for (subProduct in it.subProducts) {
                    subTotal += subProduct.price * subProduct.quantity
                }
        }

        // tvCount is looked up in the activity layout, not this fragment's view, and is skipped
        // when missing; a count of 0 hides it.
        val tvCount = activity!!.findViewById<TextView>(R.id.tvCount)
        if (tvCount != null) {
            if (totalItems > 0) {
                tvCount.text = totalItems.toString()
                tvCount.visibility = View.VISIBLE
            } else {
                tvCount.visibility = View.GONE
            }
        }

        // The tax row is only set when taxPercent is above 0.
        if (taxPercent > 0) {
            val tvTax = view!!.findViewById<TextView>(R.id.tvTax)
            tvTax.visibility = View.VISIBLE
            var taxTitle: String? = mTakeAwayOrder!!.taxTitle
            if (TextUtils.isEmpty(taxTitle)) {
                taxTitle = getString(R.string.take_away_including_tax_label)
            }
            val taxAmount: Float
            // When tax is added on top, 100 at 10% gives 10. When it is included, the tax part is
            // taken out of the price: 110 at 10% gives 110 × 10 / 110 = 10.
            if (taxIsNotIncluded) {
                taxAmount = subTotal * (taxPercent / 100)
            } else {
                taxAmount = subTotal * taxPercent / (100 + taxPercent)
            }
            // Locale.US keeps a dot as decimal separator whatever the device locale is.
            val taxStr = String.format(Locale.US, "%.2f %s", taxAmount, currency)
            val taxMessage = "$taxTitle $taxPercent%: $taxStr"
            view!!.findViewById<TextView>(R.id.tvTax).text = taxMessage
        }

        // The total grows only when tax is not included; with 100 at 10% not included it shows
        // 110.00.
        val totalAmount = if (taxIsNotIncluded) subTotal + (subTotal * (taxPercent / 100)) else subTotal
        val totalStr = String.format(Locale.US, "%.2f", totalAmount)
        val totalMessage = "%s %s".format(
            getString(if (applyFFG) R.string.take_away_total_ffg else R.string.take_away_total, totalStr),
            currency
        )
        view!!.findViewById<TextView>(R.id.tvTotal).text = totalMessage
        // Saves the edited order locally after each recalculation, so the stored cart follows
        // quantity changes and removals.
        CartController.getInstance().updateCart(mTakeAwayOrder, realm, gadgetId)
    }

    override fun onPause() {
        super.onPause()
        // Sends current quantities without navigating; a failure here only stops the progress.
        if (mAutoUpdateCart) {
            updateOrder(false)
        }
    }

    private fun showUnavailableProductsRemovalDialog() {
        // With unavailable items allowed, the dialog offers three paths: delete them all and
        // continue, continue keeping them, or close the dialog to delete them one by one.
        if (mAllowUnavailable) {
            AlertDialog.Builder(activity)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.alert_need_to_delete_unavailable_products)
                    .setPositiveButton(R.string.button_delete_and_continue) { _, _ ->
                        removeAllUnavailable()
                        // if cart empty, stop the process
                        if (mCartAdapter!!.itemCount == 0) {
                            stopProgress(true)
                        } else {
                            //continue order after removing
                            updateOrder(true)
                        }
                    }
                    .setNegativeButton(R.string.button_continue_without_deleting) { _, _ -> updateOrder(true) }
                    .setNeutralButton(R.string.button_delete_manually) { _, _ -> }
                    .show()
        } else {
            Toaster.showError(activity, R.string.alert_need_to_delete_unavailable_products)
        }
    }

    private fun updateOrder(goToProcessOrder: Boolean) {
        if (mTakeAwayOrder == null)
            return
        if (goToProcessOrder) {
            // Turning off auto update keeps this fragment's own onPause, which follows when the
            // process-order screen replaces it, from sending a second update.
            mAutoUpdateCart = false
            startProgress()
        }
        // The body is built from mTakeAwayOrder at call time, so removals made before this point
        // are reflected.
        val request = TakeAwayUpdateCartItemsRequest(gadgetId, generateCartEntity())
        singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                // Failures from a background update are silent; only an update started from
                // Continue shows the base error handling.
                if (!goToProcessOrder) {
                    stopProgress(false)
                } else {
                    super.onRequestFailure(statusCode, errorResponse)
                }
            }

            // A failed update sets auto update again so leaving the screen retries it; progress
            // stops either way.
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (!success) {
                    mAutoUpdateCart = true
                }
                stopProgress(false)
            }

            override fun onRequestSuccess(result: Void?) {
                super.onRequestSuccess(result)
                // Navigation happens only for a Continue-driven update and only while the fragment
                // is still attached.
                if (goToProcessOrder && isAdded) {
                    openProcessOrderFragment()
                }
            }
        })
    }

    /**
     * True when the current order has any unavailable item; false with no order.
     */
    private val isUnavailableProductsInCart: Boolean
        get() {
            return mTakeAwayOrder?.items?.any { !it.available } ?: false
        }

    /**
     * Only available items are sent. Items with a size go into sizes, the others into products,
     * and all sub-products go into subProducts, each keyed by itemId as a string. Each map is
     * created only when first needed, so a category with no entries stays null.
     */
    private fun generateCartEntity(): TakeAwayUpdateCartEntity {
        val body = TakeAwayUpdateCartEntity()
        val cart = body.cart
        val cartQuantities = cart.quantities
        val dataList = mTakeAwayOrder!!.items
        for (item in dataList) {
            if (!item.available) continue

            if (item.size != null) {
                if (cartQuantities.sizes == null) {
                    cartQuantities.sizes = LinkedHashMap(dataList.size)
                }
                cartQuantities.sizes[item.itemId.toString()] = item.quantity
            } else {
                if (cartQuantities.products == null) {
                    cartQuantities.products = LinkedHashMap(dataList.size)
                }
                cartQuantities.products[item.itemId.toString()] = item.quantity
            }

            if (item.subProducts != null) {
                for (subItem in item.subProducts) {
                    if (cartQuantities.subProducts == null) {
                        cartQuantities.subProducts = LinkedHashMap()
                    }
                    cartQuantities.subProducts[subItem.itemId.toString()] = subItem.quantity
                }
            }
        }

        return body
    }

    /**
     * Hides the bottom container (total and Continue) while a request runs.
     */
    override fun startProgress() {
        super.startProgress()
        val llBottomContainer = view!!.findViewById<LinearLayout>(R.id.llBottomContainer)
        llBottomContainer.visibility = View.GONE
    }

    /**
     * The isAdded guard lets late network callbacks call this safely after the fragment has been
     * detached.
     */
    override fun stopProgress(isEmptyData: Boolean) {
        if (isAdded) {
            super.stopProgress(isEmptyData)
            val llBottomContainer = view!!.findViewById<LinearLayout>(R.id.llBottomContainer)
            llBottomContainer.visibility = if (isEmptyData) View.GONE else View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> onContinuePressed()
        }
    }

    /**
     * Unavailable items must be dealt with through the dialog or toast before the order is sent.
     */
    private fun onContinuePressed() {
        if (isUnavailableProductsInCart) {
            showUnavailableProductsRemovalDialog()
        } else {
            updateOrder(true)
        }
    }

    /**
     * The fragment's arguments and the current order are passed on, and the transaction is added
     * to the back stack so Back returns to this cart.
     */
    internal fun openProcessOrderFragment() {
        val fragment = TakeAwayProcessOrderFragment.newInstance(arguments, mTakeAwayOrder!!)
        activity!!.supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
                .addToBackStack(null)
                .commit()
    }

    /**
     * The home arrow acts like the system Back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            item!!.itemId == android.R.id.home -> {
                activity!!.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
