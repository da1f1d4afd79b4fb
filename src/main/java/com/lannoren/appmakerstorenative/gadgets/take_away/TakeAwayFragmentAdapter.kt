/*
 * Maps one position space onto an optional header followed by the list of the current tab.
 * Positions below headersCount belong to the header, and the rest index items after headersCount
 * is subtracted. The list is picked again on every read from the tab and the data given through
 * setters. Those setters only store values, so callers must notify the adapter themselves. Row
 * types come from the item's type string and the view mode, and binding fills only the views a
 * layout contains.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.graphics.Paint
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.managers.CartController
import io.realm.Realm

/**
 * A take-away level: the category as a header (all tab only), then its categories and products,
 * or the products of a promo tab. Products show in rows or in grid cells after the view mode, with
 * fast + / - buttons and the units in the cart.
 */
class TakeAwayFragmentAdapter(private val realm: Realm, private val fragment: Fragment,
                              private val currency: String, private val gadgetId: Long)
    : RecyclerView.Adapter<TakeAwayFragmentAdapter.ViewHolder>() {

    /**
     * Picks the FFG wording for the content description of the + button.
     */
    var applyFFG = false
    /**
     * Lets the fast + button appear for products priced at zero.
     */
    var allowPurchaseWithZeroPrice = false
    /**
     * When false, the header shows no image.
     */
    var showCategoryPhoto = false

    private var onItemClickListener: OnItemClickListener? = null
    private var onInnerButtonClickListener: OnInnerButtonClickListener? = null
    private var allTabData: List<RealmTakeAwayItem>? = null
    private var tabsItems: TakeAwayTabsGadgetItems? = null
    private var currentTab = TakeAwayActivity.TAB_ALL
    private var headerItem: RealmTakeAwayItem? = null
    private var currentMode = ViewModeController.VIEW_TYPE_LIST

    /**
     * The header counts only on the all tab, so on a promo tab position 0 is already the first
     * product.
     */
    val headersCount: Int
        get() = if (headerItem != null && currentTab == TakeAwayActivity.TAB_ALL) 1 else 0

    /**
     * Worked out on each access, and a missing list for a tab gives an empty list, so the count
     * and binding agree.
     */
    private val items: List<RealmTakeAwayItem>
        get() = when (currentTab) {
            TakeAwayActivity.TAB_NEW -> tabsItems?.newestItems
            TakeAwayActivity.TAB_HOT -> tabsItems?.hotItems
            TakeAwayActivity.TAB_SALE -> tabsItems?.discountedItems
            else -> allTabData
        } ?: emptyList()

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnInnerButtonClicked(listener: OnInnerButtonClickListener?) {
        onInnerButtonClickListener = listener
    }

    /**
     * Only stores the list; the caller must notify the adapter.
     */
    fun setAllTabData(data: List<RealmTakeAwayItem>?) {
        allTabData = data
    }

    /**
     * Stores the promo tab lists, which are read only when a promo tab is shown.
     */
    fun setTakeAwayTabsGadgetItems(tabsGadgetItems: TakeAwayTabsGadgetItems?) {
        tabsItems = tabsGadgetItems
    }

    /**
     * Changes both the list and the header count at once, so a full data-set notify is needed
     * afterwards.
     */
    fun showTab(tab: Int) {
        currentTab = tab
    }

    fun setHeaderViewItem(item: RealmTakeAwayItem?) {
        headerItem = item
    }

    /** VIEW_TYPE_GRID or VIEW_TYPE_LIST of ViewModeController. */
    fun setCurrentMode(mode: Int) {
        // Takes effect through getItemViewType, so rows need rebinding before they switch layout.
        currentMode = mode
    }

    /**
     * With a header on the all tab and 5 items, the count is 6 and position 1 maps to items[0].
     */
    override fun getItemCount(): Int = headersCount + items.size

    override fun getItemViewType(position: Int): Int {
        if (position < headersCount) return VIEW_TYPE_HEADER
        return when {
            // Any type other than "category" is treated as a product.
            items[position - headersCount].type == "category" -> VIEW_TYPE_CATEGORY
            currentMode == ViewModeController.VIEW_TYPE_GRID -> VIEW_TYPE_PRODUCT_GRID
            else -> VIEW_TYPE_PRODUCT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any type not listed falls back to the list product layout.
        val layout = when (viewType) {
            VIEW_TYPE_HEADER -> R.layout.list_item_take_away_header
            VIEW_TYPE_CATEGORY -> R.layout.list_item_take_away_category
            VIEW_TYPE_PRODUCT_GRID -> R.layout.grid_item_take_away_product
            else -> R.layout.list_item_take_away_product
        }
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < headersCount) {
            // headerItem is non-null here, since headersCount is 1 only when it is set.
            bindHeader(holder, headerItem!!)
            return
        }
        val item = items[position - headersCount]
        holder.tvTitle.text = item.name
        loadImage(holder.ivIcon, item.smallPhoto)
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClicked(item) }
        if (item.type == "category") {
            // For a category, tvCount shows how many items it holds rather than units in the cart.
            holder.tvCount?.text = item.itemsCount.toString()
        } else {
            bindProduct(holder, item)
        }
    }

    private fun bindHeader(holder: ViewHolder, item: RealmTakeAwayItem) {
        holder.tvTitle.text = item.name
        // The header uses the original photo, while rows use smallPhoto.
        loadImage(holder.ivIcon, if (showCategoryPhoto) item.photo?.original else null)
        // The description is parsed as HTML, and a null description clears the text.
        holder.tvDescription?.text = item.description?.let { android.text.Html.fromHtml(it) }
        holder.tvDescription?.visibility = if (TextUtils.isEmpty(item.description)) View.GONE else View.VISIBLE
    }

    private fun bindProduct(holder: ViewHolder, item: RealmTakeAwayItem) {
        // A price shows when it is positive, or when it is zero and isShowPriceIfZero is set.
        val showPrice = item.price > 0 || item.isShowPriceIfZero
        holder.tvPrice?.text = if (showPrice) "${item.formattedPrice} $currency" else null
        holder.tvPrice?.visibility = if (showPrice) View.VISIBLE else View.GONE
        // The initial price shows only when a price is shown and the discount is positive.
        val onSale = showPrice && item.discount > 0
        holder.tvInitialPrice?.visibility = if (onSale) View.VISIBLE else View.GONE
        if (onSale) {
            holder.tvInitialPrice?.text = item.formattedInitialPrice
            // The strike-through flag is added with OR, so the other paint flags stay.
            holder.tvInitialPrice?.let { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        }

        // The fast buttons add the plain product: those with sizes to choose are added from their page
        val available = item.isRemainingQuantityNotLimited || item.remainingQuantity > 0
        // For example, a product with unlimited stock, price 0 and no sizes gets + only when
        // allowPurchaseWithZeroPrice is true.
        val canAdd = available && (item.price > 0 || allowPurchaseWithZeroPrice) && item.pricedSizes.isNullOrEmpty()
        // The units of this product in this gadget's cart are read from CartController on every
        // bind.
        val count = CartController.getInstance().getTotalProductCount(realm, gadgetId, item.id)
        holder.btnPlus?.visibility = if (canAdd) View.VISIBLE else View.GONE
        holder.btnPlus?.contentDescription = fragment.getString(if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart)
        // The - button needs the + rules to hold and at least one unit in the cart.
        holder.btnMinus?.visibility = if (canAdd && count > 0) View.VISIBLE else View.GONE
        holder.tvCount?.visibility = if (count > 0) View.VISIBLE else View.GONE
        holder.tvCount?.text = count.toString()
        // Both buttons only report the item and the direction, and the listener changes the cart.
        holder.btnPlus?.setOnClickListener { onInnerButtonClickListener?.onAddRemoveItemClicked(item, true) }
        holder.btnMinus?.setOnClickListener { onInnerButtonClickListener?.onAddRemoveItemClicked(item, false) }
    }

    private fun loadImage(imageView: ImageView?, url: String?) {
        // Layouts without ivIcon skip image loading.
        imageView ?: return
        // A null or empty URL hides the image instead of leaving a previous picture in a recycled
        // view.
        if (TextUtils.isEmpty(url)) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            // Glide loads are tied to the fragment.
            Glide.with(fragment).load(url).into(imageView)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * tvTitle is the only view every layout must contain, since the lookup is not nullable.
         */
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        /**
         * The other views are nullable because each layout has only some of them.
         */
        val tvDescription: TextView? = itemView.findViewById(R.id.tvDescription)
        val tvPrice: TextView? = itemView.findViewById(R.id.tvPrice)
        val tvInitialPrice: TextView? = itemView.findViewById(R.id.tvInitialPrice)
        val tvCount: TextView? = itemView.findViewById(R.id.tvCount)
        val ivIcon: ImageView? = itemView.findViewById(R.id.ivIcon)
        val btnPlus: ImageButton? = itemView.findViewById(R.id.btnPlus)
        val btnMinus: ImageButton? = itemView.findViewById(R.id.btnMinus)
    }

    interface OnItemClickListener {
        fun onItemClicked(item: RealmTakeAwayItem)
    }

    interface OnInnerButtonClickListener {
        /** The fast + (isAdded true) or - of a product row. */
        fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean)
    }

    companion object {
        /**
         * View type constants, with the header at 0.
         */
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_CATEGORY = 1
        const val VIEW_TYPE_PRODUCT = 2
        const val VIEW_TYPE_PRODUCT_GRID = 3
    }
}
