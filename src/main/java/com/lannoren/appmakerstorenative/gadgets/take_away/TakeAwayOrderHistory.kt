/*
 * Shows a take-away order history screen: three tabs pick a period, and a spinner in the action
 * bar picks a gadget to filter by. Selecting a tab either fetches that period's orders from the
 * server into a per-tab cache or reuses the cached list. Both paths end in applyFilter, which
 * narrows the list by gadget id and passes it to setData for sorting and display. onCreate builds
 * the gadget list that initActionBar and initRecyclerView later read, so it must run before
 * onActivityCreated; tapping an order opens its details, and tapping its cart icon reorders it.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.OrdersAdapter
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter.SpinnerItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.OrderHistoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedTabLayout
import kotlinx.android.synthetic.main.fragment_gadget_take_away_order_history.*
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class TakeAwayOrderHistory : TakeAwayBaseFragment(), TabLayout.OnTabSelectedListener {
    /**
     * Zero means no filter: applyFilter then shows every order, and the "all" spinner item built
     * in gadgetsList carries id 0.
     */
    private var mFilterGadgetId: Long = 0
    private var mCurrentTabPosition = 0

    /**
     * Indexed by tab position, so the order here must match the order in which initTabs adds the
     * week, month and all tabs.
     */
    private val mPeriods = arrayOf("week", "month", "all")

    private var mAdapter: OrdersAdapter? = null

    private var mGadgetsList: ArrayList<SpinnerItem>? = null

    /**
     * Keyed by tab position; a missing key means that period has not been loaded, which makes
     * onTabSelected fetch instead of filtering.
     */
    internal val mPeriodsCache = HashMap<Int, List<TakeAwayOrder>>(3)

    /**
     * Builds a fresh list on each read: an "all" entry with id 0 first, then one entry per Realm
     * gadget whose key is "take_away", so two such gadgets give three items.
     */
    private val gadgetsList: ArrayList<SpinnerItem>
        get() {
            val gadgetsList = ArrayList<SpinnerItem>()
            gadgetsList.add(SpinnerItem(0L, getString(R.string.item_all)))
            val gadgets = realm.where(RealmGadget::class.java)
                    .equalTo("key", "take_away")
                    .findAll()
            for (item in gadgets) {
                gadgetsList.add(SpinnerItem(item.id, item.title))
            }
            return gadgetsList
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Read once here and shared by the spinner, the adapter and the details arguments, so all
        // three see the same list.
        mGadgetsList = gadgetsList

        // The restored position is applied later, when initTabs selects that tab.
        if (savedInstanceState != null) {
            mCurrentTabPosition = savedInstanceState.getInt(ARG_TAB_POSITION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When popping the back stack no view is created, and onActivityCreated skips all view
        // setup to match.
        return if (isPoppingBackStack || inflater == null) {
            null
        } else {
            inflater.inflate(R.layout.fragment_gadget_take_away_order_history, container, false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            initActionBar()
            initRecyclerView()
            initTabs()
        }
    }

    private fun initTabs() {
        // Tabs are added unselected so nothing fires before the listener is attached; the select
        // call below then triggers onTabSelected and the first fetch.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_week), false)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_month), false)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_all), false)
        tabLayout.addOnTabSelectedListener(this)
        val tab = tabLayout.getTabAt(mCurrentTabPosition)
        tab?.select()
    }

    private fun initActionBar() {
        ActionBarUtils.setTitle(activity, getString(R.string.order_history_title))
        val actionBar = supportActivity.supportActionBar
        if (actionBar != null) {
            val spinner = Spinner(activity)
            spinner.gravity = Gravity.RIGHT
            val adapter = SpinnerAdapter(activity)
            adapter.setData(mGadgetsList)
            spinner.adapter = adapter
            actionBar.setCustomView(spinner, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT))
            actionBar.setDisplayShowCustomEnabled(true)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // A refilter happens only when the reported id differs from the current
                    // filter, so picking the same item again leaves the list untouched.
                    if (id != mFilterGadgetId) {
                        mFilterGadgetId = id
                        applyFilter()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
    }

    private fun initRecyclerView() {
        val adapter = mAdapter
        // The adapter survives view recreation, so it is built only once per fragment instance and
        // re-attached to each new RecyclerView.
        if (adapter == null) {
            mAdapter = OrdersAdapter(activity, mGadgetsList, currency)
            mAdapter!!.setApplyFFG(applyFFG)
            mAdapter!!.setOnItemClickListener(mOnItemClickListener)
        }
        rvOrders.adapter = mAdapter
        rvOrders.layoutManager = LinearLayoutManager(activity)
        rvOrders.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saving the tab position lets onCreate restore it and initTabs reselect it.
        outState!!.putInt(ARG_TAB_POSITION, mCurrentTabPosition)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        mCurrentTabPosition = tab.position

        // For example, opening the month tab (1) the first time finds no entry and fetches; going
        // back to week (0) reuses its cached list without a request.
        val orderWrapper = mPeriodsCache[mCurrentTabPosition]
        if (orderWrapper == null) {
            fetchOrders()
        } else {
            applyFilter()
        }
    }

    override fun onDestroy() {
        // The safe call covers the case where the tab layout view is no longer available.
        tabLayout?.removeOnTabSelectedListener(this)
        super.onDestroy()
    }

    private fun openOrderDetails(order: TakeAwayOrder) {
        // The current filter id and gadget list go along with the order so the details screen gets
        // the same context.
        val args = TakeAwayOrderDetails.buildArguments(gadgetId, order, currency, mFilterGadgetId, mGadgetsList)
        if (activity is OnGadgetChildFragmentInteractionListener) {
            (activity as OnGadgetChildFragmentInteractionListener).onGadgetChildSelected(TakeAwayOrderDetails::class.java, args, true)
        }
    }

    private fun reorderRequest(order: TakeAwayOrder) {
        // Counted from the original order before the request, then handed to openCart together
        // with the new order.
        val missedProductsCount = getDeletedProductsCount(order)

        startProgress()
        singleThreadSpiceManager.execute(TakeAwayReorderRequest(gadgetId, order.id), object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                // Runs for both success and failure, so the progress indicator is always stopped.
                stopProgress(false)
            }

            override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder) {
                super.onRequestSuccess(takeAwayOrder)
                // The response can arrive after the fragment is detached; opening the cart then is
                // skipped.
                if (isAdded) {
                    openCart(takeAwayOrder, missedProductsCount)
                }
            }
        })
    }

    private fun fetchOrders() {
        startProgress()

        // Captured now so the response is cached under the tab that requested it, even if the user
        // switches tabs meanwhile; applyFilter still shows whichever tab is current.
        val tabPosition = mCurrentTabPosition
        val period = mPeriods[mCurrentTabPosition]

        spiceManager.execute(OrderHistoryRequest(period), object : BaseErrorRequestListener<TakeAwayOrdersResponse>(activity) {

            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(response: TakeAwayOrdersResponse?) {
                super.onRequestSuccess(response)
                if (response != null && isAdded) {
                    // A null response caches nothing, so selecting this tab again fetches anew.
                    mPeriodsCache[tabPosition] = response.orders
                    applyFilter()
                }
            }
        })
    }

    private fun setData(orders: List<TakeAwayOrder>?) {
        if (mAdapter != null) {
            // stopProgress is told whether there is anything to show, and an empty result clears
            // the adapter.
            val empty = ListUtils.isEmpty(orders)
            stopProgress(empty)
            if (empty) {
                mAdapter!!.setData(null, mFilterGadgetId)
            } else {
                if (orders == null) {
                    throw NullPointerException()
                }
                // Sorts in place by the orders' natural ordering; when no filter is set this
                // reorders the cached list itself.
                Collections.sort(orders)
                mAdapter!!.setData(orders, mFilterGadgetId)
            }
        }
    }

    internal fun applyFilter() {
        val orders = mPeriodsCache[mCurrentTabPosition]
        if (mFilterGadgetId == 0L) {
            setData(orders)
        } else {
            // Stays null when the current period is not loaded, so setData clears the adapter
            // rather than showing another tab's orders.
            var ordersFiltered: MutableList<TakeAwayOrder>? = null
            if (orders != null) {
                ordersFiltered = ArrayList()
                for (order in orders) {
                    // An order matches when its widgets collection contains the selected gadget
                    // id; for example filter 5 keeps an order whose widgets include 5.
                    if (order.widgets.contains(mFilterGadgetId)) {
                        ordersFiltered.add(order)
                    }
                }
            }
            setData(ordersFiltered)
        }
    }

    private val mOnItemClickListener = object : OrdersAdapter.OnItemClickListener {
        override fun onClick(item: TakeAwayOrder) {
            openOrderDetails(item)
        }

        override fun onCartClick(item: TakeAwayOrder) {
            reorderRequest(item)
        }
    }

    companion object {
        /**
         * The first four strings are bundle keys; the four status values below are matched by the
         * helper functions.
         */
        val ARG_TAB_POSITION = "arg_tab_position"
        val FILTER_ACTION = "filter_action"
        val FILTER_GADGET_ARG = "filter_gadget_arg"
        val GADGETS_LIST_ARG = "gadgets_list_arg"

        val STATUS_NEW = "new"
        val STATUS_APPROVED = "approved"
        val STATUS_DELIVERED = "delivered"
        val STATUS_DENIED = "denied"

        fun getBackgroundForStatus(context: Context, status: String): Drawable {
            // Any status other than approved, delivered or denied, including new and unknown
            // values, gets the new color.
            val id = if (status == STATUS_APPROVED) R.color.status_approved
            else if (status == STATUS_DELIVERED) R.color.status_delivered
            else if (status == STATUS_DENIED) R.color.status_denied
            else R.color.status_new // just draw anything

            val color = ContextCompat.getColor(context, id)
            return AppThemeUtils.getColoredBadge(context, color)
        }

        /**
         * A status not among the four known values is returned unchanged as display text.
         */
        fun getStatus(context: Context, orderStatus: String): String {
            var statusString = orderStatus
            if (orderStatus == STATUS_NEW) {
                statusString = context.getString(R.string.order_status_new)
            } else if (orderStatus == STATUS_APPROVED) {
                statusString = context.getString(R.string.order_status_approved)
            } else if (orderStatus == STATUS_DELIVERED) {
                statusString = context.getString(R.string.order_status_delivered)
            } else if (orderStatus == STATUS_DENIED) {
                statusString = context.getString(R.string.order_status_denied)
            }
            return statusString
        }

        fun getDeletedProductsCount(order: TakeAwayOrder?): Int {
            if (order != null) {
                val items = order.items
                if (items != null) {
                    // Counts items whose product has a deletion time, so an order with three items
                    // and one deleted product gives 1; a null order or null items give 0.
                    return if (!items.isEmpty()) items.count { it.product?.deletedAt != null } else 0
                }
            }
            return 0
        }
    }
}
