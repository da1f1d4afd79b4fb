package com.lannoren.appmakerstorenative.gadgets.information

import android.view.View

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem

/**
 * A tap on "Rate it" of an article without ratings: opens its ratings, where it can be rated.
 */
internal class RateItClickListener(private val listener: InformationFragmentAdapter.OnItemClickListener?,
                                   private val item: RealmInformationItem) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Does the same as RatingClickListener. Rating happens on the ratings screen. A null
        // listener ignores the tap.
        listener?.onRatingClick(item)
    }
}
