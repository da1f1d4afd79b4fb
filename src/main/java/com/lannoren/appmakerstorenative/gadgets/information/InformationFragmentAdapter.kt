/*
 * Shows a list of information items in a RecyclerView, laid out in a fixed order: an optional
 * search-summary row, an optional header for the parent item, the main items, an optional "more
 * results" row, and then the extra items. Every row position is worked out on each call from
 * shared fields (data, moreData, realmInformationItem, isDataFiltered, isMoreShown), so
 * getItemViewType, getItemCount and setItemView must all use the same order. Lists come in through
 * setData or addData, and both refresh the whole list. User actions go to the host through
 * OnItemClickListener, and pressing "show more" sets isMoreShown so the extra items are added to
 * the end.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.RatingView

/**
 * hideQty hides the child-count badge on item rows. isCommentsEnabled turns on the rating rows for
 * items and the rating bar in the header.
 */
internal class InformationFragmentAdapter(
    private val mContext: Activity,
    val onItemClickListener: OnItemClickListener?,
    val showMoreEnabled: Boolean,
    val hideQty: Boolean,
    val isCommentsEnabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Main list. setData and addData store their own mutable copy, so later appends never change
     * the caller's list.
     */
    var data: MutableList<RealmInformationItem>? = null
        private set

    /**
     * Extra items shown after the "more results" row. They take up rows only once isMoreShown is
     * true.
     */
    var moreData: MutableList<RealmInformationItem>? = null
        private set

    var isItemRated: Boolean = false

    var ratingImageUrl: String? = null

    var realmInformationItem: RealmInformationItem? = null

    /**
     * When true, the summary row is added. The "more results" row is also added, but only if
     * moreData is non-empty.
     */
    var isDataFiltered: Boolean = false

    /**
     * Only the show-more button sets this to true. setData leaves it as it was.
     */
    var isMoreShown: Boolean = false

    /**
     * Set by the caller and shown as a number in the summary row.
     */
    var totalSearchResultsCount: Int = 0

    val headerCount: Int
        get() = if (realmInformationItem == null) 0 else 1

    val searchResultsViewCount: Int
        get() = if (isDataFiltered) 1 else 0

    val moreSearchResultsViewCount: Int
        get() = if (isDataFiltered && !ListUtils.isEmpty(moreData)) 1 else 0

    val dataSize: Int
        get() = if (data != null) data!!.size else 0

    /**
     * Stays zero while collapsed, so the extra items are left out of getItemCount until the button
     * is pressed.
     */
    val moreDataSize: Int
        get() = if (moreData != null && isMoreShown) moreData!!.size else 0

    fun setData(data: List<RealmInformationItem>?, moreData: List<RealmInformationItem>?, isDataFiltered: Boolean) {
        this.isDataFiltered = isDataFiltered
        this.data = data?.toMutableList()
        this.moreData = moreData?.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Appends only to the main list. moreData and the filter flags stay as they are.
     */
    fun addData(data: List<RealmInformationItem>) {
        if (this.data == null) {
            this.data = data.toMutableList()
        } else {
            this.data?.addAll(data)
        }

        notifyDataSetChanged()
    }

    /**
     * Checks the position against running totals in layout order. Example: filtered, header
     * present, 3 items, 2 extra items, expanded gives 0 summary, 1 header, 2–4 items, 5 more row,
     * 6–7 extra items.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < searchResultsViewCount) {
            TYPE_SEARCH_RESULTS
        } else if (position < headerCount + searchResultsViewCount) {
            TYPE_HEADER
        } else if (position < headerCount + searchResultsViewCount + dataSize) {
            TYPE_ITEM
        } else if (position < headerCount + searchResultsViewCount + dataSize + moreSearchResultsViewCount) {
            TYPE_MORE_SEARCH_RESULTS
        } else TYPE_ITEM_MORE
    }

    /**
     * TYPE_ITEM and TYPE_ITEM_MORE share the item layout and the same ViewHolder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            val fragmentView = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_gadget_information_header, parent, false)

            return HeaderViewHolder(fragmentView)
        }

        if (viewType == TYPE_SEARCH_RESULTS) {
            val fragmentView = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_gadget_information_search_results, parent, false)

            return SearchResultsViewHolder(fragmentView)
        }

        if (viewType == TYPE_MORE_SEARCH_RESULTS) {
            val fragmentView = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_gadget_information_more_search_results, parent, false)

            return MoreSearchResultsViewHolder(fragmentView)
        }

        val fragmentView = LayoutInflater.from(mContext)
            .inflate(R.layout.fragment_gadget_information_item, parent, false)

        return ViewHolder(fragmentView)
    }

    /**
     * Chooses what to bind from the holder's own view type, which was set from this position by
     * getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val itemViewType = holder.itemViewType

        if (itemViewType == TYPE_HEADER) {
            setHeaderView(holder as HeaderViewHolder)
            return
        }

        if (itemViewType == TYPE_SEARCH_RESULTS) {
            val searchResultsHolder = holder as SearchResultsViewHolder
            searchResultsHolder.setSearchResult()
            return
        }

        if (itemViewType == TYPE_MORE_SEARCH_RESULTS) {
            val searchResultsHolder = holder as MoreSearchResultsViewHolder
            initMoreSearchResultsHolder(searchResultsHolder)
            return
        }

        if (itemViewType == TYPE_ITEM_MORE || itemViewType == TYPE_ITEM) {
            val viewHolder = holder as ViewHolder
            // The flag tells setItemView whether to read from the main list or the extra list.
            setItemView(viewHolder, position, holder.getItemViewType() == TYPE_ITEM)
        }
    }

    /**
     * When expanded, the row shows the extra-item count and hides the button. When collapsed, it
     * shows only the button.
     */
    private fun initMoreSearchResultsHolder(holder: MoreSearchResultsViewHolder) {
        if (isMoreShown) {
            holder.setSearchResult()
            holder.tvSearchResultsCount.setVisibility(View.VISIBLE)
            holder.btnShowMore.setVisibility(View.GONE)
        } else {
            holder.tvSearchResultsCount.setVisibility(View.GONE)
            holder.btnShowMore.setVisibility(View.VISIBLE)

            holder.btnShowMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Ignores repeat clicks that arrive before the row is bound again in its
                    // expanded state.
                    if (!isMoreShown) {
                        // Taken before the flip, while collapsed, so the last row is this "more
                        // results" row. The host gets its index as a scroll target. Math.max keeps
                        // the value at 0 or above.
                        val position = Math.max(0, getItemCount() - 1)
                        isMoreShown = true
                        notifyDataSetChanged()

                        if (onItemClickListener != null) {
                            onItemClickListener.onShowMoreClick(position)
                        }
                    }
                }
            })
        }
    }

    /**
     * Must match the ranges used in getItemViewType, or positions will map to the wrong row type.
     */
    override fun getItemCount(): Int {
        return dataSize + moreDataSize + headerCount + searchResultsViewCount + moreSearchResultsViewCount
    }

    /**
     * Turns the adapter position into an index in the chosen list. In the example above, position
     * 6 becomes 6-2=4, then 4-(3+1)=0, which is moreData[0].
     */
    private fun setItemView(holder: ViewHolder, position: Int, isItem: Boolean) {
        var position = position
        position -= headerCount + searchResultsViewCount

        // items of the "more" list come after the main list and the "more results" row
        if (!isItem) {
            position -= dataSize + moreSearchResultsViewCount
        }

        val data = if (isItem) this.data else moreData
        // Assumes the list is non-null, because rows of this type are only counted when the list
        // has items.
        val item = data!![position]

        val photo = item.getLargePhoto()
        val isValidPhoto = !TextUtils.isEmpty(photo)
        if (isValidPhoto) {
            holder.imageView.visibility = View.VISIBLE
            Glider.show(mContext, photo, holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }

        holder.textViewTitle.text = item.title

        val tagsText = item.getTagsFromList()

        // An item with no tags hides the description line instead of showing it blank.
        if (tagsText == null || tagsText.length == 0) {
            holder.textViewDescription.visibility = View.GONE
        } else {
            holder.textViewDescription.visibility = View.VISIBLE
            holder.textViewDescription.text = tagsText
        }

        // The badge shows the number of child items. It is hidden when there are none or when
        // hideQty is set.
        val childSize = if (item.items == null) 0 else item.items!!.size

        if (childSize > 0 && !hideQty) {
            holder.textViewCount.visibility = View.VISIBLE
            holder.textViewCount.text = childSize.toString()
        } else {
            holder.textViewCount.visibility = View.GONE
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item)
                }
            }
        })

        val itemType = item.type
        // Only items whose type is exactly "item" get a rating row, and only when comments are
        // enabled.
        val isRating = "item" == itemType

        if (isCommentsEnabled && isRating) {
            val ratings = item.ratings
            // The average is worked out from the item's list of ratings.
            val rating = RatingBarUtils.getAverageRating(ratings)

            val fullSize = mContext.getResources().getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size)
            holder.ratingView.height = fullSize
            holder.ratingView.rating = rating
            holder.ratingView.loadImage(ratingImageUrl)

            // For example, 4 ratings show as " (4)" next to the stars.
            val ratingCount = " (" + ratings.size + ")"
            holder.tvRatingsCount.setText(ratingCount)
            holder.llRating.setVisibility(View.VISIBLE)
        } else {
            holder.llRating.setVisibility(View.GONE)
        }
    }

    /**
     * Nothing is bound when realmInformationItem is null. That case does not arise in practice,
     * because headerCount is then 0 and no header row exists.
     */
    private fun setHeaderView(headerView: HeaderViewHolder) {
        if (realmInformationItem != null) {
            headerView.setHeaderView(mContext, realmInformationItem!!)
            headerView.initMapButton(mContext, realmInformationItem!!.latitude, realmInformationItem!!.longitude, onItemClickListener)

            if (isCommentsEnabled && !realmInformationItem!!.isCategory) {
                // ratingImageUrl must be set before the header is bound for a non-category item
                // while comments are enabled.
                headerView.initRatingBar(mContext, realmInformationItem!!, ratingImageUrl!!, onItemClickListener, isItemRated)
            }
        }
    }

    /**
     * Nested rather than inner, because it only holds views and reads no adapter state.
     */
    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image) as ImageView
        val textViewTitle: TextView = itemView.findViewById(android.R.id.text1) as TextView
        val textViewDescription: TextView = itemView.findViewById(android.R.id.text2) as TextView
        val textViewCount: TextView = itemView.findViewById(R.id.count) as TextView
        val llRating: LinearLayout = itemView.findViewById(R.id.llRating) as LinearLayout
        val ratingView: RatingView = itemView.findViewById(R.id.ratingView) as RatingView
        val tvRatingsCount: TextView = itemView.findViewById(R.id.tvRatingsCount) as TextView
    }

    /**
     * Inner so it can read totalSearchResultsCount, moreData and mContext from the adapter.
     */
    internal inner class SearchResultsViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
        val tvSearchResultsCount = headerView.findViewById<TextView>(R.id.tvSearchResultsCount)

        internal fun setSearchResult() {
            val pattern: String

            // If nothing matched at this level but the nested list has results, a message pointing
            // to them replaces the count.
            if (totalSearchResultsCount == 0 && !ListUtils.isEmpty(moreData)) {
                pattern = mContext.getString(R.string.info_no_results_on_current_level_see_nested)
            } else {
                val formatStringId = R.string.search_results_count
                pattern = String.format(mContext.getString(formatStringId), totalSearchResultsCount.toString())
            }

            tvSearchResultsCount.setText(pattern)
        }
    }

    internal inner class MoreSearchResultsViewHolder(moreResultsView: View) : RecyclerView.ViewHolder(moreResultsView) {
        val tvSearchResultsCount = moreResultsView.findViewById<TextView>(R.id.tvSearchResultsCount)
        val btnShowMore = moreResultsView.findViewById<Button>(R.id.btnShowMore)

        fun setSearchResult() {
            val formatStringId = R.string.search_more_results_count
            // The count is the size of moreData, or 0 when it is null.
            val pattern = String.format(mContext.getString(formatStringId), (if (moreData == null) 0 else moreData!!.size).toString())

            tvSearchResultsCount.setText(pattern)
        }
    }

    /**
     * The header holder gets this listener too, for the map and rating actions.
     */
    interface OnItemClickListener {

        fun onItemClick(item: RealmInformationItem)

        fun onShowMoreClick(scrollPosition: Int)

        fun onShowMapClick()

        fun onRatingClick(item: RealmInformationItem)
    }

    companion object {

        /**
         * Distinct view-type ids, used only inside this adapter to tell the row kinds apart.
         */
        private val TYPE_HEADER = 1
        private val TYPE_ITEM = 2
        private val TYPE_SEARCH_RESULTS = 3
        private val TYPE_MORE_SEARCH_RESULTS = 4
        private val TYPE_ITEM_MORE = 5
    }
}
