/*
 * Renders one order of the history from the fragment arguments that buildArguments fills. After
 * inflating a fixed layout, onViewCreated sets the title, date and status badge through
 * TakeAwayOrderHistory. It then adds one TextView per order row and per option under it, and
 * prints the stored total. Nothing is fetched, and without an order parcel the screen stays as
 * inflated.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter.SpinnerItem
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import java.util.Locale

/**
 * One order of the history: number, date, status, the gadgets it was ordered from, its rows with
 * their options, and its total.
 */
class TakeAwayOrderDetails : TakeAwayBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_gadget_take_away_order_details, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // Without an order, the views keep their layout defaults.
        val order = args.getParcelable<TakeAwayOrder>(ARG_ORDER) ?: return
        val orderCurrency = args.getString(ARG_CURRENCY) ?: ""
        // A missing status is shown as new.
        val status = order.status ?: TakeAwayOrderHistory.STATUS_NEW

        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.order_number, order.id)
        requireView().findViewById<TextView>(R.id.tvDate).text = order.createdAt
        val tvStatus = requireView().findViewById<TextView>(R.id.tvStatus)
        tvStatus.text = TakeAwayOrderHistory.getStatus(activity, status)
        ViewCompat.setBackground(tvStatus, TakeAwayOrderHistory.getBackgroundForStatus(activity, status))

        @Suppress("UNCHECKED_CAST")
        val gadgets = args.getSerializable(ARG_GADGETS) as? ArrayList<SpinnerItem>
        // The gadgets are named while the history shows all of them, as its rows do
        val gadgetTitles = if (args.getLong(ARG_FILTER_GADGET_ID) != 0L) null else gadgets?.filter { it.id != 0L && order.widgets?.contains(it.id) == true }?.joinToString { it.title }
        val tvGadget = requireView().findViewById<TextView>(R.id.tvGadget)
        tvGadget.text = gadgetTitles
        // The field is hidden when there are no names, including when a gadget filter is set.
        tvGadget.visibility = if (gadgetTitles.isNullOrEmpty()) View.GONE else View.VISIBLE

        val llItems = requireView().findViewById<LinearLayout>(R.id.llItems)
        // Each row is followed by its options, which get a leading "+" to mark them.
        order.items?.forEach { item ->
            llItems.addView(rowView(item, orderCurrency, false))
            item.subProducts?.forEach { llItems.addView(rowView(it, orderCurrency, true)) }
        }
        // The total is the order's stored value, not a sum of the rows.
        requireView().findViewById<TextView>(R.id.tvTotal).text =
                getString(R.string.take_away_total, String.format(Locale.US, "%.2f %s", order.total, orderCurrency))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.order_details_title))
    }

    /**
     * The amount is price times quantity, so 2 × 1.50 shows 3.00, and the name falls back to the
     * product's name and then to empty.
     */
    private fun rowView(item: OrderItem, orderCurrency: String, isOption: Boolean): TextView {
        val row = TextView(activity)
        val name = item.name ?: item.product?.name ?: ""
        val size = item.size?.let { " (${it.name})" } ?: ""
        val text = String.format(Locale.US, "%s%s%s × %d: %.2f %s", if (isOption) "  + " else "", name, size,
                item.quantity, item.price * item.quantity, orderCurrency)
        row.text = text
        return row
    }

    companion object {
        private const val ARG_ORDER = "arg_order"
        private const val ARG_CURRENCY = "arg_currency"
        private const val ARG_FILTER_GADGET_ID = "arg_filter_gadget_id"
        private const val ARG_GADGETS = "arg_gadgets"

        fun buildArguments(gadgetId: Long, order: TakeAwayOrder, currency: String, filterGadgetId: Long,
                           gadgets: ArrayList<SpinnerItem>?): Bundle = Bundle().apply {
            putLong("gadget_id", gadgetId)
            putParcelable(ARG_ORDER, order)
            putString(ARG_CURRENCY, currency)
            putLong(ARG_FILTER_GADGET_ID, filterGadgetId)
            // When the gadget list is null, the screen names no gadgets.
            putSerializable(ARG_GADGETS, gadgets)
        }
    }
}
