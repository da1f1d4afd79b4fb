/*
 * Shows one take-away product in detail and lets the user add it to or remove it from the cart,
 * page to neighbouring products by over-scrolling, and open its image, sharing or a custom price.
 * initMainView fills the whole layout from one RealmTakeAwayItem, and updateCurrentItem is the
 * single path that swaps mTakeAwayGadgetItem and re-renders. Neighbours are prefetched into
 * prevItem/nextItem links; when none is left, the walk moves to the neighbouring category and down
 * to its first item. Cart changes are applied locally in CartController first, then sent to the
 * server and undone if it rejects them.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import com.andexert.expandablelayout.library.ExpandableLayout
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddToCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextItemRequest
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedImageButton
import com.bumptech.glide.Glide
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.SpiceRequest
import com.octo.android.robospice.request.listener.RequestListener

import java.util.Locale

import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter

class TakeAwayItemFragment : TakeAwayShoppingBaseFragment(), OnPriceReadyCallback {

    /**
     * Shared by the three cart buttons. Taps are dropped while there is no item, or when they come
     * within SEND_RESPONSE_THRESHOLD ms of the last accepted tap. For example, taps at 1000 and
     * 1300 ms differ by 300, so the second is ignored. Math.abs also keeps a backwards clock jump
     * from blocking taps. The main button adds the first unit; once the cart holds any, it opens
     * the cart instead.
     */
    private val mAddRemoveClickListener = View.OnClickListener { v ->
        val currentTimeMillis = System.currentTimeMillis()
        if (mTakeAwayGadgetItem == null || Math.abs(mLastRequestTime - currentTimeMillis) < SEND_RESPONSE_THRESHOLD) {
            return@OnClickListener
        }
        mLastRequestTime = currentTimeMillis
        when (v.id) {
            R.id.btnAddToCart -> addItemToCart()
            R.id.btnAddToCartMain -> if (addedQuantity == 0) addItemToCart() else openCart()
            R.id.btnRemoveFromCart -> checkBaseQtyAndRemove()
        }
    }

    /**
     * Asks CartController on every read, so it always reflects the current cart. Before an item is
     * loaded it counts by parentId instead of the item id.
     */
    private val addedQuantity: Int
        get() = CartController.getInstance().getTotalProductCount(realm, gadgetId,
                if (mTakeAwayGadgetItem != null) mTakeAwayGadgetItem!!.id else parentId)

    /**
     * Set once an over-scroll drag passes the swipe threshold, and cleared when the bounce-back
     * turns it into a page change.
     */
    private var mActivateSwipe: Boolean = false
    /**
     * Time of the last accepted cart tap, used by the debounce in mAddRemoveClickListener.
     */
    private var mLastRequestTime: Long = 0
    private var mScrollDecor: VerticalOverScrollBounceEffectDecorator? = null
    /**
     * Views for each sub-product group, in the order they were built, read by
     * generateRequestEntity. It is reset to null for every newly shown item.
     */
    private var mSubProductsViewsArrayList: ArrayList<SubProductsViews>? = null
    /**
     * Non-null only while the current item has priced sizes; generateRequestEntity then sends the
     * selected size.
     */
    private var mPriceSpinnerAdapter: PricesSpinnerAdapter? = null


    /**
     * Returns no view while the back stack is being popped. Android then skips onViewCreated, so
     * no listeners or over-scroll decorator are set up.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (isPoppingBackStack) {
            null
        } else inflater!!.inflate(R.layout.fragment_gadget_take_away_detail, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three buttons share one listener, so the debounce covers taps spread across
        // different buttons.
        requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).setOnClickListener(mAddRemoveClickListener)
        requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).setOnClickListener(mAddRemoveClickListener)
        requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).setOnClickListener(mAddRemoveClickListener)
        // Also starts prefetching the neighbours of the current item.
        adjustSwipeRefreshLayout()
    }

    /**
     * Renders the item once it is available.
     */
    override fun onCurrentItemReady(currentItem: RealmTakeAwayItem?) {
        initMainView(currentItem)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.share_action, menu)
    }

    /**
     * Shares a text built from gadgetId and the item id. The click is consumed even when no item
     * is loaded yet.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.menu_item_share) {
            val gadgetItem = mTakeAwayGadgetItem
            if (gadgetItem != null) {
                val msg = "http://share.example/appm/APP_ID/#!/take_away/" + gadgetId + "/item/" + mTakeAwayGadgetItem!!.id
                ShareUtils.shareText(activity, msg)
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * updateBadge dereferences the item when the cart holds some, so it runs only once an item
     * exists.
     */
    override fun onCartUpdated() {
        val gadgetItem = mTakeAwayGadgetItem
        if (gadgetItem != null) {
            updateBadge()
        }
        checkCustomPriceBtnState()
    }

    /**
     * A custom price can be edited only while none of this item is in the cart. For example, with
     * 2 in the cart the button is disabled; it is enabled again after they are removed.
     */
    private fun checkCustomPriceBtnState() {
        if (allowCustomPrices) {
            val btnEditPrice = requireView().findViewById<TextView>(R.id.btnEditPrice)
            btnEditPrice.isEnabled = addedQuantity == 0
        }
    }

    /**
     * Links both ways so that returning is also cached. For example, with current A and fetched
     * next B, A.nextItem = B and B.prevItem = A, so swiping to B and back reaches A with no
     * request.
     */
    private fun setCachedItem(currentItem: RealmTakeAwayItem?, neighbor: RealmTakeAwayItem, next: Boolean) {
        if (next) {
            neighbor.prevItem = currentItem
            currentItem!!.nextItem = neighbor
        } else {
            neighbor.nextItem = currentItem
            currentItem!!.prevItem = neighbor
        }
    }

    /**
     * Prefetches only the missing sides, with update = false, so results fill the links without
     * changing the screen. It runs again after every item change.
     */
    private fun startCaching() {
        if (mTakeAwayGadgetItem != null) {
            if (mTakeAwayGadgetItem!!.prevItem == null) {
                fetchNeighborItem(mTakeAwayGadgetItem, false, false)
            }

            if (mTakeAwayGadgetItem!!.nextItem == null) {
                fetchNeighborItem(mTakeAwayGadgetItem, true, false)
            }
        }
    }

    private fun getCachedItem(next: Boolean): RealmTakeAwayItem? {
        return if (next) {
            if (mTakeAwayGadgetItem != null) mTakeAwayGadgetItem!!.nextItem else null
        } else {
            if (mTakeAwayGadgetItem != null) mTakeAwayGadgetItem!!.prevItem else null
        }
    }

    /**
     * Prefetching starts before the swipe listener exists, so neighbours are often cached by the
     * first swipe.
     */
    private fun adjustSwipeRefreshLayout() {

        startCaching()

        // Create bounce effect
        mScrollDecor = VerticalOverScrollBounceEffectDecorator(ScrollViewOverScrollDecorAdapter(requireView().findViewById(R.id.scrollView)))
        // Swipe paging runs on the overscroll bounce. Pulling more than SWIPE_THRESHOLD px while
        // dragging at either side arms the swipe; the page changes only when the bounce back
        // follows while armed. A short pull is therefore a plain bounce. A negative offset (pulling
        // past the bottom) means "next", a positive one means "previous".
        mScrollDecor!!.setOverScrollUpdateListener { decor, state, offset ->
            if (Math.abs(offset) > TakeAwayMainFragment.SWIPE_THRESHOLD && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)) {
                // Arming needs both a large enough offset and an active drag at either edge.
                mActivateSwipe = true
            } else if (state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
                mActivateSwipe = false
                // The offset sign at bounce-back picks the direction: negative means next,
                // positive means previous.
                val next = offset < 0
                openNeighbor(next)
            }
        }
    }

    /**
     * A cached neighbour is shown at once. Otherwise it is fetched with update = true, so the
     * result is both cached and displayed.
     */
    private fun openNeighbor(next: Boolean) {
        val currentItem = mTakeAwayGadgetItem
        if (currentItem != null) {
            val cachedItem = getCachedItem(next)
            if (cachedItem == null) {
                fetchNeighborItem(mTakeAwayGadgetItem, next, true)
            } else {
                updateCurrentItem(cachedItem, true)
            }

        }
    }

    /**
     * currentItem is captured, so a late response links to the item it was asked for, even if the
     * screen has moved on. Responses arriving after detach are ignored through isAdded.
     */
    private fun fetchNeighborItem(currentItem: RealmTakeAwayItem?, next: Boolean, update: Boolean) {
        spiceManager.execute(TakeAwayNextItemRequest(gadgetId, currentItem!!.id, next), object : AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {

            override fun onNoNetwork() {

            }

            // The link is cached first; only a user-triggered fetch also switches the screen to
            // the neighbour.
            override fun onRequestSuccess(gadgetItem: RealmTakeAwayItem) {
                if (isAdded) {
                    setCachedItem(currentItem, gadgetItem, next)
                    if (update) {
                        updateCurrentItem(gadgetItem, true)
                    }

                }
            }

            // A 404 means this category has no item on that side. Only a user swipe then moves on
            // to the neighbouring category; a 404 during prefetch is dropped.
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                if (isAdded) {
                    if (statusCode == 404 && update) {
                        openNeighborCategory(next, mTakeAwayGadgetItem)
                    }
                }
            }
        })
    }

    /**
     * Asks for the category next to or before the one holding parentCategory. Each 404 climbs one
     * level through rootItem and tries again. For example, an item in C under R: when C has no
     * next sibling, the next call uses R. The walk ends when rootItem or parentId is null.
     */
    private fun openNeighborCategory(next: Boolean, parentCategory: RealmTakeAwayItem?) {
        if (parentCategory == null) {
            return
        }
        // A category without a parent id, such as a top one, ends the walk too.
        val parentId = parentCategory.parentId ?: return
        spiceManager.execute(TakeAwayNextCategoryRequest(gadgetId, parentId, next), object : AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {

            override fun onNoNetwork() {

            }

            override fun onRequestSuccess(gadgetItem: RealmTakeAwayItem) {
                if (isAdded) {
                    openNeighborCategoryFirstItem(next, gadgetItem)
                }
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                if (isAdded) {
                    if (statusCode == 404) {
                        // Climbs one level and retries from the parent category.
                        openNeighborCategory(next, parentCategory.rootItem)
                    }
                }
            }
        })
    }

    /**
     * Descends to the item to show. A category with products loads one product; one holding only
     * subcategories loads one subcategory and recurses. A category with neither leaves the screen
     * unchanged. Each request asks for one entry per page, and the page number sets the end. Going
     * next uses the starting page. Going previous asks for the count, for example page 7 of 7
     * products, so the walk lands at the far end.
     */
    private fun openNeighborCategoryFirstItem(next: Boolean, categoryItem: RealmTakeAwayItem) {
        if (categoryItem.productsCount > 0) {
            val page = if (next) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.productsCount
            startProgress()
            spiceManager.execute(TakeAwayGadgetItemsRequest(gadgetId,
                    categoryItem.id, 1, page, TakeAwayGadgetItemsRequest.SHOW_ONLY_ITEMS), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestFailure(spiceException: SpiceException) {
                    stopProgress(false)
                }

                override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                    stopProgress(false)

                    if (isAdded && takeAwayGadgetItemWrapper != null && !ListUtils.isEmpty(takeAwayGadgetItemWrapper.items)) {
                        val gadgetItem = takeAwayGadgetItemWrapper.items[0]
                        // The new item belongs to this category. updateRoot = false keeps this
                        // root instead of copying the old item's.
                        gadgetItem.rootItem = categoryItem
                        updateCurrentItem(gadgetItem, false)
                    }
                }
            })
        } else if (categoryItem.itemsCount > 0) {
            val page = if (next) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.itemsCount
            startProgress()
            spiceManager.execute(TakeAwayGadgetItemsRequest(gadgetId,
                    categoryItem.id, 1, page, TakeAwayGadgetItemsRequest.SHOW_ONLY_CATEGORIES), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestFailure(spiceException: SpiceException) {
                    stopProgress(false)
                }

                override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                    stopProgress(false)

                    if (isAdded && takeAwayGadgetItemWrapper != null && !ListUtils.isEmpty(takeAwayGadgetItemWrapper.items)) {
                        val gadgetItem = takeAwayGadgetItemWrapper.items[0]
                        // The subcategory records its parent, so a later 404 can climb back
                        // through rootItem.
                        gadgetItem.rootItem = categoryItem
                        openNeighborCategoryFirstItem(next, gadgetItem)
                    }
                }
            })
        }
    }

    /**
     * With updateRoot, the new item inherits the old item's rootItem; that holds for neighbours in
     * the same category. The auto-scroll id is recorded before the swap. The field is assigned
     * before initMainView because updateBadge and the cart code read mTakeAwayGadgetItem. Caching
     * runs last so it prefetches around the new item.
     */
    private fun updateCurrentItem(result: RealmTakeAwayItem, updateRoot: Boolean) {
        if (updateRoot && mTakeAwayGadgetItem != null) {
            result.rootItem = mTakeAwayGadgetItem!!.rootItem
        }

        setAutoScrollPositionId(result.parentId, result.id)
        mTakeAwayGadgetItem = result
        initMainView(result)
        setActionBarTitle()
        startCaching()
    }

    private fun addProductToCartController(product: RealmTakeAwayItem?, add: Boolean) {
        CartController.getInstance().addProduct(realm, gadgetId, product, add)
    }

    /**
     * baseQty is a minimum order amount. Removing one unit when the cart holds exactly baseQty
     * needs confirmation. For example, with baseQty 3: at 3 in the cart a dialog asks first, and
     * at 4 the unit is removed directly. An empty cart does nothing.
     */
    private fun checkBaseQtyAndRemove() {
        val item = mTakeAwayGadgetItem
        val totalQty = addedQuantity
        if (addedQuantity == 0) {
            return
        }

        if (item!!.baseQty != null && totalQty == item.baseQty) {
            AlertDialog.Builder(context!!)
                    .setTitle(context!!.getString(R.string.warning_cart_minimum_amount_of_product, item.baseQty))
                    .setPositiveButton(android.R.string.ok) { dialogInterface, i -> removeItemFromCart() }
                    .setNegativeButton(android.R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
                    .show()
        } else {
            removeItemFromCart()
        }
    }

    /**
     * Removes one unit locally first, then tells the server. A failed request, or a reply with
     * itemsRemoved 0, adds the unit back so the local cart matches the server.
     */
    private fun removeItemFromCart() {
        val product = mTakeAwayGadgetItem
        addProductToCartController(product, false)

        singleThreadSpiceManager.execute(TakeAwayAddRemoveCartFastRequest(gadgetId,
                product!!.id, false), object : RequestListener<TakeAwayAddToCartResponse> {
            override fun onRequestFailure(spiceException: SpiceException) {
                addProductToCartController(product, true)
            }

            override fun onRequestSuccess(takeAwayAddToCartResponse: TakeAwayAddToCartResponse?) {
                if (isAdded) {
                    if (takeAwayAddToCartResponse != null && takeAwayAddToCartResponse.itemsRemoved == 0) {
                        addProductToCartController(product, true)
                    }
                }
            }
        })
    }

    /**
     * Runs its checks in order: stock, then per-order cap, then custom price. Stock: with
     * remainingQuantityForCalculations 5 and 5 already in the cart, a toast is shown and nothing
     * is added. A null maxQuantityPerOrder means no cap, while the cap compared is the ForCalc
     * value.
     */
    private fun addItemToCart() {

        val products = addedQuantity

        if (!mTakeAwayGadgetItem!!.isRemainingQuantityNotLimited && products >= mTakeAwayGadgetItem!!.remainingQuantityForCalculations) {
            Toaster.showShort(activity, R.string.take_away_such_quantity_is_not_available)
            return
        }

        val maxQuantityPerOrder = mTakeAwayGadgetItem!!.maxQuantityPerOrderForCalc
        if (mTakeAwayGadgetItem!!.maxQuantityPerOrder != null
                && products >= maxQuantityPerOrder) {
            val strRes = if (applyFFG)
                R.string.error_reached_max_quantity_per_order_ffg
            else
                R.string.error_reached_max_quantity_per_order
            Toaster.showShort(activity, strRes)
            return
        }

        // The first unit of a price-editable item with no price yet opens the price dialog
        // instead. onPriceReady only stores the price, so the user must tap add again.
        if (products == 0 && customPriceCanBeSet(mTakeAwayGadgetItem) && mTakeAwayGadgetItem!!.customPrice == null) {
            showCustomPriceDialog(mTakeAwayGadgetItem)
            return
        }

        // The item is added locally before the server call, and the add is undone on that same
        // item if the server rejects it. When offline, no request is sent and the item stays only
        // in the local cart.
        val product = mTakeAwayGadgetItem
        addProductToCartController(product, true)
        if (CheckInternetConnection.isConnected(activity)) {
            val request = TakeAwayAddToCartRequest(gadgetId, generateRequestEntity())
            singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<TakeAwayAddToCartResponse>(activity) {
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    super.onRequestFailure(statusCode, errorResponse)
                    if (isAdded) {
                        addProductToCartController(product, false)
                    }
                }

                override fun onRequestSuccess(takeAwayAddToCartResponse: TakeAwayAddToCartResponse) {
                    processTakeAwayCartResponse(takeAwayAddToCartResponse, product)
                }
            })
        }

    }

    /**
     * The checkbox and radio view ids were set to sub-product ids in initSubProductsView, so
     * checked view ids can be sent as they are. A limited group adds at most its one checked
     * radio; -1 is RadioGroup's value for nothing checked. Each call adds exactly one unit.
     */
    private fun generateRequestEntity(): TakeAwayAddToCartEntity {
        val addToCartEntity = TakeAwayAddToCartEntity()

        addToCartEntity.item.subProductIds = ArrayList<Int>()
        if (mSubProductsViewsArrayList != null) {
            for (subProductsViews in mSubProductsViewsArrayList!!) {
                if (subProductsViews.isLimited) {
                    val checkedId = if (subProductsViews.radioGroup != null) subProductsViews.radioGroup!!.checkedRadioButtonId else -1
                    if (checkedId != -1) {
                        addToCartEntity.item.subProductIds.add(checkedId)
                    }
                } else {
                    val checkBoxes = subProductsViews.checkBoxArrayList?.filter { it.isChecked }?.map { it.id }
                    if (checkBoxes != null) {
                        // Just use whichever is checked and don't care for limits
                        addToCartEntity.item.subProductIds.addAll(checkBoxes)
                    }
                }
            }
        }
        if (mPriceSpinnerAdapter != null) {
            val spinner = requireView().findViewById<Spinner>(R.id.spinnerPrice)
            // The selected spinner position is mapped back to its priced-size entry through the
            // adapter.
            addToCartEntity.item.pricedSizeId = mPriceSpinnerAdapter!!.getItem(spinner.selectedItemPosition).id
        }
        if (mTakeAwayGadgetItem != null) {
            addToCartEntity.item.productId = mTakeAwayGadgetItem!!.id
            if (allowCustomPrices) {
                addToCartEntity.item.customPrice = mTakeAwayGadgetItem!!.customPrice
            }
        }

        addToCartEntity.item.quantity = 1
        return addToCartEntity
    }

    /**
     * itemsAdded below 1 means the server did not take the unit. The local add is undone and the
     * user is told the product is unavailable.
     */
    private fun processTakeAwayCartResponse(takeAwayAddToCartResponse: TakeAwayAddToCartResponse?, product: RealmTakeAwayItem?) {
        if (isAdded && takeAwayAddToCartResponse != null && takeAwayAddToCartResponse.itemsAdded < 1) {
            addProductToCartController(product, false)
            Toaster.showLong(activity, getString(R.string.take_away_product_not_available_msg))
        }
    }

    /**
     * A chosen category with products opens its first product as a child page, carrying the
     * current root. This happens only while an item is shown. A category without products is
     * opened itself.
     */
    override fun processCategoryChooserResult(categoryItem: RealmTakeAwayItem) {
        if (categoryItem.productsCount > 0) {
            startProgress()
            spiceManager.execute(TakeAwayGadgetItemsRequest(gadgetId, categoryItem.id, 1,
                    EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, TakeAwayGadgetItemsRequest.SHOW_ONLY_ITEMS), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestFailure(spiceException: SpiceException) {
                    stopProgress(false)
                }

                override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                    stopProgress(false)

                    if (isAdded && takeAwayGadgetItemWrapper != null && !ListUtils.isEmpty(takeAwayGadgetItemWrapper.items)) {
                        val gadgetItem = takeAwayGadgetItemWrapper.items[0]
                        if (mTakeAwayGadgetItem != null) {
                            gadgetItem.rootItem = mTakeAwayGadgetItem!!.rootItem
                            openChildFragment(gadgetItem)
                        }
                    }
                }
            })
        } else {
            openChildFragment(categoryItem)
        }
    }

    private fun openChildFragment(categoryItem: RealmTakeAwayItem) {
        loadChildFragment(categoryItem, false)
    }

    /**
     * With units in the cart, the main button reads continue, matching the listener, which then
     * opens the cart. The per-pack total is shown only for packs larger than one. For example, 3
     * packs of 6 show 3 and 18.
     */
    private fun updateBadge() {
        val products = addedQuantity

        if (products > 0) {
            val btnAddToCart = requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain)
            btnAddToCart.setText(R.string.button_continue)
            val tvCountInCart = requireView().findViewById<TextView>(R.id.tvCountInCart)
            tvCountInCart.text = products.toString()
            requireView().findViewById<TextView>(R.id.tvCountInCart).visibility = View.VISIBLE

            if (mTakeAwayGadgetItem!!.quantityInPack > 1) {
                val tvTotalCountInCart = requireView().findViewById<TextView>(R.id.tvTotalCountInCart)
                tvTotalCountInCart.text = (products * mTakeAwayGadgetItem!!.quantityInPack).toString()
                requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.GONE
            }


        } else {
            val btnAddToCart = requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain)
            btnAddToCart.setText(if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart)

            requireView().findViewById<TextView>(R.id.tvCountInCart).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.GONE
        }
    }

    /**
     * Resets the sub-product and spinner state first, so nothing from the previously shown item
     * leaks into the next cart request. A null item leaves the fields as they were.
     */
    private fun initMainView(takeAwayItem: RealmTakeAwayItem?) {

        adjustSubgadgetsPanel()
        updateBadge()

        mSubProductsViewsArrayList = null
        mPriceSpinnerAdapter = null

        if (takeAwayItem != null) {

            val remainingQuantity = takeAwayItem.remainingQuantity
            val quantityInPack = takeAwayItem.quantityInPack
            val remainingQuantityAlert = takeAwayItem.remainingQuantityAlert
            val remainingQuantityNotLimited = takeAwayItem.isRemainingQuantityNotLimited


            // The low-stock alert needs limited stock strictly between 0 and the alert level. For
            // example, alert level 5 and 3 remaining shows it. At 0 remaining the not-available
            // notice shows instead.
            if (!remainingQuantityNotLimited && remainingQuantity < remainingQuantityAlert && remainingQuantity > 0) {
                val tvRemainItemsAlert = requireView().findViewById<TextView>(R.id.tvRemainItemsAlert)
                tvRemainItemsAlert.text = String.format(getString(R.string.take_away_remain_items_alert), remainingQuantity)
                requireView().findViewById<TextView>(R.id.tvRemainItemsAlert).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvRemainItemsAlert).visibility = View.GONE
            }

            if (remainingQuantityNotLimited) {
                requireView().findViewById<TextView>(R.id.tvRemainQuantityLabel).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvRemainQuantity).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvRemainQuantityLabel).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvRemainQuantity).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvRemainQuantity).text = remainingQuantity.toString()
            }

            // Pack size is hidden for single pieces unless the item asks to show packs for one.
            if (quantityInPack <= 1 && !takeAwayItem.isShowPacksForOne) {
                requireView().findViewById<TextView>(R.id.tvPiecesInPack).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvPiecesInPackLabel).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvPiecesInPack).text = String.format(getString(R.string.take_away_pieces_in_pack), quantityInPack)
                requireView().findViewById<TextView>(R.id.tvPiecesInPack).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvPiecesInPackLabel).visibility = View.VISIBLE
            }

            // An item is orderable when stock is unlimited or some remains. This also decides
            // whether the cart buttons appear further down.
            val isAvailable = remainingQuantityNotLimited || remainingQuantity > 0

            if (isAvailable) {
                requireView().findViewById<TextView>(R.id.tvNotAvailableForOrder).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNotAvailableForOrder).visibility = View.VISIBLE
                Toaster.showShort(activity, R.string.take_away_product_not_available_msg)
            }

            val title = takeAwayItem.name
            val subtitle = takeAwayItem.subtitle
            if (!TextUtils.isEmpty(subtitle)) {
                requireView().findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvSubtitle).text = subtitle
            } else {
                requireView().findViewById<TextView>(R.id.tvSubtitle).visibility = View.GONE
            }

            val barcode1 = takeAwayItem.barcode1
            val barcode2 = takeAwayItem.barcode2
            if (!TextUtils.isEmpty(barcode1)) {
                requireView().findViewById<TextView>(R.id.tvBarcode1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvBarcode1).text = barcode1
            } else {
                requireView().findViewById<TextView>(R.id.tvBarcode1).visibility = View.GONE
            }

            if (!TextUtils.isEmpty(barcode2)) {
                requireView().findViewById<TextView>(R.id.tvBarcode2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvBarcode2).text = "($barcode2)"
            } else {
                requireView().findViewById<TextView>(R.id.tvBarcode2).visibility = View.GONE
            }

            val status = takeAwayItem.status
            if (status != null && !TextUtils.isEmpty(status.name)) {
                requireView().findViewById<LinearLayout>(R.id.llStatus).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvStatus).text = status.name
            } else {
                requireView().findViewById<LinearLayout>(R.id.llStatus).visibility = View.GONE
            }

            val category = takeAwayItem.categoryName
            if (TextUtils.isEmpty(category)) {
                requireView().findViewById<LinearLayout>(R.id.llCategory).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.llCategory).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvCategory).text = category
            }

            val vendor = takeAwayItem.vendor
            if (!TextUtils.isEmpty(vendor)) {
                requireView().findViewById<LinearLayout>(R.id.llVendor).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvVendor).text = vendor
            } else {
                requireView().findViewById<LinearLayout>(R.id.llVendor).visibility = View.GONE
            }


            val description = takeAwayItem.description

            requireView().findViewById<TextView>(R.id.tvTitle).text = title
            if (description != null) {
                requireView().findViewById<CustomWebView>(R.id.webViewDescription).visibility = View.VISIBLE
                requireView().findViewById<CustomWebView>(R.id.webViewDescription).loadData(description)
            } else {
                requireView().findViewById<CustomWebView>(R.id.webViewDescription).visibility = View.GONE
            }
            loadImage(takeAwayItem)

            val price = takeAwayItem.price
            val showPricedSizes = !ListUtils.isEmpty(takeAwayItem.pricedSizes)

            if (showPricedSizes) {
                requireView().findViewById<Spinner>(R.id.spinnerPrice).visibility = View.VISIBLE
                mPriceSpinnerAdapter = PricesSpinnerAdapter(resources, takeAwayItem, currency)
                requireView().findViewById<Spinner>(R.id.spinnerPrice).adapter = mPriceSpinnerAdapter
            } else {
                requireView().findViewById<Spinner>(R.id.spinnerPrice).visibility = View.GONE
            }

            // The fixed price block appears only when there is no size spinner, and the price is
            // positive or the item shows zero prices.
            if (!showPricedSizes && (price > 0 || takeAwayItem.isShowPriceIfZero)) {
                requireView().findViewById<TextView>(R.id.tvPrice).text = takeAwayItem.formattedPrice
                requireView().findViewById<TextView>(R.id.tvCurrency).text = currency
                requireView().findViewById<TextView>(R.id.tvPrice).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvPriceLabel).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvCurrency).visibility = View.VISIBLE

                // When discounted, the initial price is struck through and the current price turns
                // red. Without a discount the initial price text is cleared and the colour reset,
                // because the views are reused between items.
                if (takeAwayItem.discount > 0) {
                    val sale = takeAwayItem.formattedDiscount + "%"

                    requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvSale).text = sale
                    requireView().findViewById<TextView>(R.id.tvInitialPrice).text = takeAwayItem.formattedInitialPrice


                    requireView().findViewById<TextView>(R.id.tvInitialPrice).paintFlags = requireView().findViewById<TextView>(R.id.tvInitialPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(Color.RED)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(Color.BLACK)
                    requireView().findViewById<TextView>(R.id.tvInitialPrice).text = null
                }


            } else {
                requireView().findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvPriceLabel).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvCurrency).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.GONE
            }

            // Cart buttons need the item to be available and have something to pay: a positive
            // price, zero-price purchases allowed, or a priced size to choose.
            if (isAvailable && (price > 0 || allowPurchaseWithZeroPrice || showPricedSizes)) {
                requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).visibility = View.VISIBLE
                requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).visibility = View.VISIBLE
                requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).visibility = View.VISIBLE
                // The minimum-order hint appears only for a baseQty above one.
                if (takeAwayItem.baseQty != null && takeAwayItem.baseQty!! > 1) {
                    requireView().findViewById<TextView>(R.id.tvBaseQty).text = getString(R.string.minimum_amount_to_order_is_d, takeAwayItem.baseQty)
                    requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.GONE
                }
            } else {
                requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).visibility = View.GONE
                requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).visibility = View.GONE
                requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.GONE
            }

            if (takeAwayItem.subproducts != null) {
                initSubProductsView(takeAwayItem)
            }


            // Edit-price is offered only where customPriceCanBeSet holds. Its enabled state then
            // follows the cart count.
            if (customPriceCanBeSet(takeAwayItem)) {
                val spanString = SpannableString(getString(R.string.edit_price))
                spanString.setSpan(UnderlineSpan(), 0, spanString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.btnEditPrice).text = spanString
                requireView().findViewById<TextView>(R.id.btnEditPrice).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.btnEditPrice).setOnClickListener { showCustomPriceDialog(takeAwayItem) }
                checkCustomPriceBtnState()
            } else {
                requireView().findViewById<TextView>(R.id.btnEditPrice).visibility = View.GONE
            }
        }
    }

    /**
     * Custom prices are allowed only for items with no sub-products and no priced sizes, since
     * those choices set the price themselves. The item must be non-null.
     */
    private fun customPriceCanBeSet(takeAwayItem: RealmTakeAwayItem?): Boolean {
        return allowCustomPrices && ListUtils.isEmpty(takeAwayItem!!.subproducts) && ListUtils.isEmpty(takeAwayItem.pricedSizes)
    }

    /**
     * The dialog opens at the item's current price. Setting this fragment as target lets the
     * dialog reach the OnPriceReadyCallback this class implements.
     */
    private fun showCustomPriceDialog(takeAwayItem: RealmTakeAwayItem?) {
        val dialog = EditCustomPriceDialog.newInstance(takeAwayItem!!.price, currency, allowPurchaseWithZeroPrice)
        dialog.setTargetFragment(this@TakeAwayItemFragment, EditCustomPriceDialog.REQUEST_CODE)
        dialog.show(fragmentManager, EditCustomPriceDialog.TAG)
    }

    /**
     * The tablet image loads with the large one as its thumbnail, capped at half the screen
     * height. Without an original photo the image view is hidden, and no zoom is possible.
     */
    private fun loadImage(takeAwayItem: RealmTakeAwayItem) {
        val photo = takeAwayItem.photo
        if (photo != null && !TextUtils.isEmpty(photo.original)) {
            requireView().findViewById<ImageView>(R.id.ivPicture).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivPicture).maxHeight = resources.displayMetrics.heightPixels / 2
            Glide.with(this).load(photo.tablet)
                    .asBitmap()
                    .thumbnail(Glide.with(this).load(photo.large).asBitmap().animate(R.anim.image_appear))
                    .dontAnimate()
                    .transform(LogoTransformation(activity))
                    .into(requireView().findViewById<ImageView>(R.id.ivPicture))

            // This listener consumes every touch on the image. It first passes each event to the
            // over-scroll decorator, so swipe paging still works when a drag starts on the
            // picture.
            requireView().findViewById<ImageView>(R.id.ivPicture).setOnTouchListener(object : View.OnTouchListener {
                private var firstY: Float = -1.0f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (mScrollDecor != null) {
                        mScrollDecor!!.onTouch(v, event)
                    }
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        firstY = event.y
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        val distance = Math.abs(event.y - firstY)
                        // Counts as a tap only if the finger moved vertically less than
                        // IMAGE_CLICK_THRESHOLD dp between down and up. For example, at density 2
                        // that is under 20 px.
                        if (distance < IMAGE_CLICK_THRESHOLD * resources.displayMetrics.density) {
                            ZoomImageViewerFragment.start(activity!!, photo.original)
                        }
                    }
                    return true
                }
            })

        } else {
            requireView().findViewById<ImageView>(R.id.ivPicture).visibility = View.GONE
        }
    }

    /**
     * Builds one expandable section per sub-product group, clearing any sections of the previous
     * item. A limited group gets a radio group, so only one child can be chosen. Other groups get
     * independent checkboxes. Each view id is the child's id, and a price suffix is added when
     * positive or when zero prices are shown. For example, price 1.5 gives " - 1.50 " followed by
     * the currency.
     */
    private fun initSubProductsView(takeAwayItem: RealmTakeAwayItem) {
        val subproducts = takeAwayItem.subproducts

        mSubProductsViewsArrayList = ArrayList<SubProductsViews>()
        var verticalPadding = resources.getDimensionPixelOffset(R.dimen.default_margin)
        requireView().findViewById<LinearLayout>(R.id.llSubproducts).removeAllViews()
        for (product in subproducts) {
            val expLayout = View.inflate(activity, R.layout.fragment_gadget_take_away_detail_expanded_layout, null) as ExpandableLayout
            expLayout.setPadding(0, verticalPadding, 0, 0)
            (expLayout.headerLayout.findViewById(R.id.header_text) as TextView).text = product.name
            var contentLayout = expLayout.contentLayout.findViewById(R.id.content_layout) as LinearLayout

            //add radio buttons if limit == true
            val limited = product.isLimited
            if (limited) {
                val rg = RadioGroup(activity)
                for (subproduct in product.children) {
                    val rb = RadioButton(activity)
                    var title = subproduct.name
                    if (subproduct.price > 0 || takeAwayItem.isShowPriceIfZero) {
                        title += String.format(Locale.US, " - %.2f %s", subproduct.price, currency)
                    }
                    rb.text = title
                    rb.id = subproduct.id.toInt()
                    rg.addView(rb)
                }
                contentLayout.addView(rg)
                // Entries are added in the same order as the sections, one per group.
                mSubProductsViewsArrayList!!.add(SubProductsViews(true, rg, null))
            } else {
                val checkBoxArrayList = ArrayList<CheckBox>()
                for (subproduct in product.children) {
                    val cb = CheckBox(activity)
                    var title = subproduct.name
                    if (subproduct.price > 0 || takeAwayItem.isShowPriceIfZero) {
                        title += String.format(Locale.US, " - %.2f %s", subproduct.price, currency)
                    }
                    cb.text = title
                    cb.id = subproduct.id.toInt()
                    checkBoxArrayList.add(cb)
                    contentLayout.addView(cb)
                }
                mSubProductsViewsArrayList!!.add(SubProductsViews(false, null, checkBoxArrayList))
            }
            // Sections start expanded only when showSubProducts is set.
            if (showSubProducts) {
                expLayout.show()
            }
            requireView().findViewById<LinearLayout>(R.id.llSubproducts).addView(expLayout)
        }

    }

    /**
     * Stores the custom price on the current item, where generateRequestEntity later picks it up.
     * It also shows the price with two decimals and drops any struck-through initial price. A null
     * price changes nothing.
     */
    override fun onPriceReady(price: Float?) {
        if (price != null && mTakeAwayGadgetItem != null) {
            mTakeAwayGadgetItem!!.customPrice = price
            requireView().findViewById<TextView>(R.id.tvPrice).text = String.format(Locale.US, "%.2f", price)
            requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(Color.BLACK)
            requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.GONE
        }
    }

    /**
     * As built in initSubProductsView, a limited group carries only radioGroup, and any other
     * group only checkBoxArrayList.
     */
    data class SubProductsViews(var isLimited: Boolean,
                                var radioGroup: RadioGroup? = null,
                                var checkBoxArrayList: ArrayList<CheckBox>? = null)

    companion object {

        /**
         * Minimum gap in ms between accepted cart-button taps.
         */
        val SEND_RESPONSE_THRESHOLD = 500 // in ms
        /**
         * Maximum finger movement in dp for a touch on the image to count as a tap that opens the
         * zoom view.
         */
        val IMAGE_CLICK_THRESHOLD = 10 // in dp

    }
}
