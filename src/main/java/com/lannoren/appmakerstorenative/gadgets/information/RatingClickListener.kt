/*
 * Forwards a tap to the listener's onRatingClick with the bound item; with a null listener the tap
 * does nothing. RateItClickListener makes the same call.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.view.View

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem

/**
 * A tap on an article's stars: opens its ratings.
 */
internal class RatingClickListener(private val listener: InformationFragmentAdapter.OnItemClickListener?,
                                   private val item: RealmInformationItem) : View.OnClickListener {

    override fun onClick(v: View?) {
        listener?.onRatingClick(item)
    }
}
