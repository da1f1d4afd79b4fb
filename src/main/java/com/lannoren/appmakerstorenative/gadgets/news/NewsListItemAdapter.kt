/*
 * Binds RssItem rows from BaseRealmAdapter into list_item_news views. Each bind looks the views up
 * by id and fills title, date and image, then sets a new click listener that reports the tapped
 * position and item.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.utils.Glider

/**
 * Feed entries: image (when the entry has one), title and date; a tap reports the entry.
 */
class NewsListItemAdapter(context: Context) : BaseRealmAdapter<RssItem>(context) {

    /**
     * An anonymous holder is enough because onBindViewHolder finds the views by id each time
     * instead of caching them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_news, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val view = holder.itemView
        view.findViewById<TextView>(R.id.title).text = item.title
        // A parsed date shows in the device's format; otherwise the feed's own text.
        view.findViewById<TextView>(R.id.date).text = if (item.pubDateMillis > 0)
            // Shows the date and the time together, in the device's locale and clock format.
            DateUtils.formatDateTime(context, item.pubDateMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        else item.pubDate
        val image = view.findViewById<ImageView>(R.id.imageView)
        // Visibility is set on every bind, because a recycled row may still carry the image state
        // of an earlier row.
        image.visibility = if (TextUtils.isEmpty(item.urlImage)) View.GONE else View.VISIBLE
        if (!TextUtils.isEmpty(item.urlImage)) {
            Glider.show(context, item.urlImage, image)
        }
        // adapterPosition is read when the tap happens, so it follows moves made since binding;
        // item is the one captured at bind time.
        view.setOnClickListener { onItemClickListener?.onItemClick(holder.adapterPosition, item) }
    }
}
