/*
 * Adapts a product's priced sizes to a spinner. The closed view and the drop-down share one
 * binding path and differ only in the platform layout they inflate. Positions and ids come
 * straight from the size list taken at construction.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

/**
 * The priced sizes of a product, each as "name - price currency".
 */
class PricesSpinnerAdapter(private val resources: Resources, takeAwayItem: RealmTakeAwayItem, private val currency: String) : BaseAdapter() {

    /**
     * A product without sizes gives an empty spinner instead of a null list.
     */
    private val sizes: List<RealmTakeAwayItem.PricedSize> = takeAwayItem.pricedSizes ?: emptyList()

    override fun getCount(): Int = sizes.size

    override fun getItem(position: Int): RealmTakeAwayItem.PricedSize = sizes[position]

    override fun getItemId(position: Int): Long = sizes[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        // Recycled views are reused as they are, and the cast holds because both platform layouts
        // are a single TextView.
        val view = (convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)) as TextView
        val size = getItem(position)
        // The format arguments are the size name, its price and the currency, in that order.
        view.text = resources.getString(R.string.take_away_priced_size, size.name, size.price, currency)
        return view
    }
}
