/*
 * Shows a paged list of take-away categories for one gadget and reports which row the user picks.
 * fetchCategories loads the top level and fetchSubcategories loads the children of a category.
 * Both reset the adapter and the endless scroll listener, then request the starting page. The
 * scroll listener then asks for further pages, and each response is appended to the adapter.
 * gadgetId and categoryId are shared between these calls and every later page request. The views
 * are bound in onCreateView, so the public methods work only after it has run.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.bumptech.glide.Glide
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

import java.util.ArrayList

class CategoryListFragment : BaseAppFragment() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var tvMessage: TextView
    private lateinit var rlProgress: RelativeLayout
    private lateinit var categoriesAdapter: ListAdapter

    /** The parent of the listed level; fetchCategories sets it back to 0, the top level. */
    private var categoryId: Long = 0
    /**
     * Gadget whose categories are requested; set by initData and reused for every later page.
     */
    private var gadgetId: Long = 0

    /**
     * Loads the next page for the current gadgetId and categoryId as the list nears its end; the
     * page limit comes from setTotalPagesCount in the response handler.
     */
    private val mCategoriesScrollListener = object : EndlessRecyclerViewScrollListener() {
        override fun onLoadMore(page: Int, totalItemsCount: Int) {
            fetchCategoriesByPage(page)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val mView = inflater!!.inflate(R.layout.fragment_gadget_take_away_category_chooser_list,
                container, false)
        rvCategories = mView.findViewById(R.id.rvCategories)
        tvMessage = mView.findViewById(R.id.tvMessage)
        rlProgress = mView.findViewById(R.id.rlProgress)

        initRecyclerView()
        return mView
    }

    fun setLoadingEnabled(enabled: Boolean) {
        rlProgress.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * The scroll listener reads positions from the layout manager, so it is handed the manager
     * only after one has been set.
     */
    private fun initRecyclerView() {
        categoriesAdapter = ListAdapter(activity!!)

        rvCategories.adapter = categoriesAdapter
        rvCategories.addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
        rvCategories.layoutManager = LinearLayoutManager(activity)
        rvCategories.setOnScrollListener(mCategoriesScrollListener)
        mCategoriesScrollListener.setLayoutManager(rvCategories.layoutManager)
    }

    /**
     * Clears the rows and resets the listener's page state, so a new listing starts at the first
     * page instead of appending to the old rows.
     */
    private fun initData(gadgetId: Long) {
        this.gadgetId = gadgetId

        categoriesAdapter.setData(null)
        mCategoriesScrollListener.init()
    }

    fun fetchCategories(gadgetId: Long) {
        categoryId = 0
        initData(gadgetId)

        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    /**
     * A null categoryId keeps the previous one. The parent is added only after initData clears the
     * list. If the parent has products, it becomes the first row so it can be chosen itself. The
     * fetched subcategories follow it because setData appends to a non-null list.
     */
    fun fetchSubcategories(parentCategory: RealmTakeAwayItem?, categoryId: Long?,
                           gadgetId: Long) {
        if (categoryId != null) {
            this.categoryId = categoryId
        }
        initData(gadgetId)

        if (parentCategory != null && parentCategory.productsCount > 0) {
            val data = ArrayList<RealmTakeAwayItem>(1)
            data.add(parentCategory)

            categoriesAdapter.setData(data)
        }

        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    /**
     * The progress view shows while loading and hides on both success and failure. A failure or a
     * null response leaves the rows and the message unchanged.
     */
    fun fetchCategoriesByPage(page: Int) {
        setLoadingEnabled(true)

        spiceManager.execute(TakeAwayGadgetItemsRequest(gadgetId, categoryId, page, null,
                TakeAwayGadgetItemsRequest.SHOW_ONLY_CATEGORIES), object : RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper> {
            override fun onRequestFailure(spiceException: SpiceException) {
                setLoadingEnabled(false)
            }

            override fun onRequestSuccess(items: RealmTakeAwayItem.TakeAwayGadgetItemWrapper?) {
                setLoadingEnabled(false)

                if (items != null) {
                    mCategoriesScrollListener.setTotalPagesCount(items.totalPagesCount)
                    categoriesAdapter.setData(items.items)

                    // This checks the adapter's total, not just this page, so an empty later page
                    // shows no message while earlier rows or the parent row exist.
                    if (categoriesAdapter.itemCount == 0) {
                        tvMessage.setText(R.string.error_no_data)
                    } else {
                        tvMessage.text = null
                    }
                }
            }
        })
    }

    /**
     * Needs to be called before the adapter creates any rows, since onCreateViewHolder inflates
     * this layout.
     */
    fun setItemLayout(resId: Int) {
        categoriesAdapter.setItemLayout(resId)
    }

    fun setOnItemClickListener(listener: ((RealmTakeAwayItem) -> Unit)?) {
        categoriesAdapter.listener = listener
    }

    fun setSelectionId(itemId: Long) {
        categoriesAdapter.setSelectionId(itemId)
    }

    fun setMessage(@StringRes resId: Int) {
        tvMessage.setText(resId)
    }

    inner class ListAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * null means no rows; setData appends to a non-null list.
         */
        private var mData: MutableList<RealmTakeAwayItem>? = null

        private var mLayoutResId: Int = 0
        var listener: ((RealmTakeAwayItem) -> Unit)? = null
        var mSelectedItemId: Long = 0

        fun setItemLayout(layoutResId: Int) {
            mLayoutResId = layoutResId
        }

        fun setSelectionId(itemId: Long) {
            mSelectedItemId = itemId
        }

        /**
         * null clears the rows, and the first non-null list is stored as given. Later lists are
         * appended, so a page of 20 followed by a page of 5 gives 25 rows.
         */
        fun setData(data: MutableList<RealmTakeAwayItem>?) {
            if (mData == null || data == null) {
                mData = data
            } else {
                mData!!.addAll(data)
            }

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(mLayoutResId, parent, false)
            return ViewHolder(itemView)
        }

        /**
         * The icon and count views are optional, since item layouts can differ; whichever the
         * layout lacks is skipped.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mData!![position]

            // binding
            holder.tvTitle.text = item.name

            // The icon is hidden for a null or empty smallPhoto. Its visibility is set on every
            // bind because holders are recycled.
            if (holder.ivIcon != null) {
                val icon = item.smallPhoto
                if (!TextUtils.isEmpty(icon)) {
                    holder.ivIcon.visibility = View.VISIBLE
                    Glide.with(context).load(icon).into(holder.ivIcon)
                } else {
                    holder.ivIcon.visibility = View.GONE
                }
            }
            if (holder.tvCount != null) {
                holder.tvCount.text = item.itemsCount.toString()
            }

            // callback
            holder.llContainer.isSelected = item.id == mSelectedItemId

            // A click records the selection, reports the item, and then redraws every row so the
            // previously selected row loses its highlight.
            holder.llContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mSelectedItemId = item.id
                    if (listener != null) {
                        listener!!.invoke(item)
                    }
                    notifyDataSetChanged()
                }
            })
        }

        /**
         * 0 while there are no rows.
         */
        override fun getItemCount(): Int {
            return if (mData != null) mData!!.size else 0
        }
    }

    /**
     * tvCount and ivIcon are nullable because findViewById returns null when the item layout lacks
     * them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvCount: TextView? = itemView.findViewById(R.id.tvCount)
        val ivIcon: ImageView? = itemView.findViewById(R.id.ivIcon)
        val llContainer: LinearLayout = itemView.findViewById(R.id.llContainer)
    }
}
