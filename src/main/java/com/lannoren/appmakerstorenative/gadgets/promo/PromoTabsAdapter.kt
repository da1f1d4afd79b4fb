/*
 * Draws a horizontal row of CheckBox tabs, one for each tab id in mItems, and maps each
 * TakeAwayActivity tab constant to an icon and a label. currentTab holds the selected tab's id,
 * and every bind derives the checked state from it. A click updates currentTab, tells
 * onTabClickListener when the selection changed, and rebinds every tab.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity

class PromoTabsAdapter(private val mContext: Context, private val mItems: List<Int>?) : RecyclerView.Adapter<PromoTabsAdapter.ViewHolder>() {

    /**
     * Holds a tab id such as TakeAwayActivity.TAB_SALE, not an adapter position.
     */
    var currentTab: Int = 0
    var onTabClickListener: OnTabClickListener? = null

    interface OnTabClickListener {fun onTabClicked(menuId: Int)}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_promo_tab_item, parent, false)
        // Tabs share the screen width equally
        view.layoutParams = RecyclerView.LayoutParams(mContext.resources.displayMetrics.widthPixels / itemCount, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var iconRes = 0
        var textRes = 0
        val curTab = mItems!![position]
        if (curTab == TakeAwayActivity.TAB_ALL) {
            iconRes = R.drawable.ic_tab_all
            textRes = R.string.take_away_tab_all
        } else if (curTab == TakeAwayActivity.TAB_SALE) {
            iconRes = R.drawable.ic_tab_sale
            textRes = R.string.take_away_tab_sale
        }  else if (curTab == TakeAwayActivity.TAB_HOT) {
            iconRes = R.drawable.ic_tab_hot
            textRes = R.string.take_away_tab_hot
        }  else if (curTab == TakeAwayActivity.TAB_NEW) {
            iconRes = R.drawable.ic_tab_new
            textRes = R.string.take_away_tab_new
        }
        // The checked state is found by comparing tab ids, so only the tab whose id equals
        // currentTab is checked.
        holder.checkBox.isChecked = currentTab == curTab
        holder.checkBox.text = mContext.getString(textRes)
        val drawable = ContextCompat.getDrawable(mContext, iconRes)
        holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        holder.itemView.setOnClickListener {
            // The listener fires only when the selection actually changes.
            if (currentTab != curTab) {
                currentTab = curTab
                if (onTabClickListener != null) onTabClickListener!!.onTabClicked(curTab)
            }
            // Clicking a CheckBox toggles it by itself. Rebinding puts every box back in step with
            // currentTab, so tapping the selected tab leaves it checked.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout's root view must be a CheckBox, or this cast fails.
         */
        val checkBox: CheckBox = itemView as CheckBox
    }
}
