/*
 * Lists promo products by asynchronously querying RealmPromoContent whose id equals the gadget id.
 * onViewCreated sets up both lists, starts progress and registers the fragment as the change
 * listener. Each delivery of results stores the first content, rebuilds the tab strip and
 * refreshes the products. selectedTab is shared by showTabs, showProducts and onTabClicked, and it
 * survives later deliveries unless its tab disappears. onDestroy detaches the listener.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.ListUtils
import io.realm.RealmChangeListener
import io.realm.RealmResults

/**
 * The products of the promo content that the content sync stored for this gadget. With tabs, the
 * all tab and the new, hot and sale tabs that hold products choose which are listed; a tap opens
 * the product in its take-away gadget.
 */
class PromoListFragment : BaseRealmGadgetFragment(), PromoTabsAdapter.OnTabClickListener,
        RealmChangeListener<RealmResults<RealmPromoContent>> {

    private lateinit var rvTabs: RecyclerView
    private val productsAdapter = ProductsAdapter()
    /**
     * Kept so onDestroy can remove the change listener from the same results.
     */
    private var promoResults: RealmResults<RealmPromoContent>? = null
    private var promoContent: RealmPromoContent? = null
    private var selectedTab = TakeAwayActivity.TAB_ALL

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_gadget_promo_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvTabs = view!!.findViewById(R.id.rvTabs)
        rvTabs.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        val rvProducts = view.findViewById<RecyclerView>(R.id.rvProducts)
        rvProducts.layoutManager = LinearLayoutManager(activity)
        rvProducts.adapter = productsAdapter

        startProgress()
        // findAllAsync returns at once. The data arrives later through onChange, which also runs
        // on each later change to the matching content, so the progress started above ends in
        // showProducts.
        promoResults = realm.where(RealmPromoContent::class.java).equalTo("id", gadgetId).findAllAsync()
        promoResults!!.addChangeListener(this)
    }

    override fun onChange(results: RealmResults<RealmPromoContent>) {
        // Only the first match is used; with none, promoContent becomes null and the product list
        // empties.
        promoContent = results.firstOrNull()
        showTabs()
        showProducts()
    }

    /**
     * The all tab always, then new, hot and sale when they hold products; the strip shows only with
     * more than the all tab.
     */
    private fun showTabs() {
        val content = promoContent
        val menuIds = arrayListOf(TakeAwayActivity.TAB_ALL)
        if (content != null) {
            if (!ListUtils.isEmpty(content.newestItems)) menuIds.add(TakeAwayActivity.TAB_NEW)
            if (!ListUtils.isEmpty(content.hotItems)) menuIds.add(TakeAwayActivity.TAB_HOT)
            if (!ListUtils.isEmpty(content.discountedItems)) menuIds.add(TakeAwayActivity.TAB_SALE)
        }
        // If an update empties the selected tab, for example sale becomes empty while it is
        // selected, the selection falls back to all so the strip and the list agree.
        if (!menuIds.contains(selectedTab)) selectedTab = TakeAwayActivity.TAB_ALL
        // The strip needs the show-tabs argument and at least one non-empty group besides all. For
        // example, content with only hot items gives [all, hot], and the strip shows.
        if (arguments.getBoolean(ARG_SHOW_TABS) && menuIds.size > 1) {
            // A new adapter is made on each update, carrying the current selection, so the strip
            // matches the new set of tabs.
            rvTabs.adapter = PromoTabsAdapter(activity, menuIds).also {
                it.currentTab = selectedTab
                it.onTabClickListener = this
            }
            rvTabs.visibility = View.VISIBLE
        } else {
            rvTabs.visibility = View.GONE
        }
    }

    private fun showProducts() {
        val content = promoContent
        // Any selection other than new, hot or sale, including all, lists allItems.
        productsAdapter.items = when {
            content == null -> emptyList()
            selectedTab == TakeAwayActivity.TAB_NEW -> content.newestItems
            selectedTab == TakeAwayActivity.TAB_HOT -> content.hotItems
            selectedTab == TakeAwayActivity.TAB_SALE -> content.discountedItems
            else -> content.allItems
        }
        productsAdapter.notifyDataSetChanged()
        // Passes true when there is nothing to show.
        stopProgress(productsAdapter.itemCount == 0)
    }

    override fun onTabClicked(menuId: Int) {
        // Only the products are refreshed; the tab adapter is not rebuilt here.
        selectedTab = menuId
        showProducts()
    }

    private fun openProduct(item: RealmTakeAwayItem) {
        // Opens the take_away gadget with the product's addedWidgetId, or 0 when it has none, and
        // with the product id.
        GadgetTransactionImpl(activity).openGadget("take_away", item.addedWidgetId ?: 0, item.id, true)
    }

    override fun onDestroy() {
        // Detaching here stops onChange from reaching the views once the fragment is gone.
        promoResults?.removeAllChangeListeners()
        super.onDestroy()
    }

    /**
     * A plain adapter over the list that showProducts assigns; as an inner class it can call
     * openProduct.
     */
    private inner class ProductsAdapter : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {

        var items: List<RealmTakeAwayItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_promo_product, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.name
            holder.tvPrice.text = item.formattedPrice
            // Glide is tied to the fragment, so loads follow its lifecycle; a failed load shows
            // ic_no_image.
            Glide.with(this@PromoListFragment).load(item.smallPhoto).error(R.drawable.ic_no_image).into(holder.ivIcon)
            holder.itemView.setOnClickListener { openProduct(item) }
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
            val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        }
    }

    companion object {

        /** Lists the promo content of the gadget. */
        const val TYPE_PROMO = 0

        private const val ARG_TYPE = "promo_list_type"
        private const val ARG_SHOW_TABS = "promo_list_show_tabs"

        fun newInstance(arguments: Bundle?, type: Int, showTabs: Boolean): PromoListFragment {
            // Copies the caller's bundle, so adding the type and the tab flag leaves the caller's
            // arguments unchanged; a null bundle starts empty.
            val bundle = Bundle(arguments ?: Bundle())
            bundle.putInt(ARG_TYPE, type)
            bundle.putBoolean(ARG_SHOW_TABS, showTabs)
            return PromoListFragment().apply { this.arguments = bundle }
        }
    }
}
