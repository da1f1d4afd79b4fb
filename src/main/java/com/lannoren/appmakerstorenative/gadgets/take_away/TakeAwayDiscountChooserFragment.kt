/*
 * Lists the discounts handed in through fragment arguments and returns the tapped one as the
 * hosting activity's result. newInstance stores the list in the arguments bundle, onViewCreated
 * reads it back into a DiscountSpinnerAdapter, and onListItemClick wraps the chosen Discount in a
 * result Intent and finishes the activity.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ListView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DiscountSpinnerAdapter
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.view.ActionBarUtils

class TakeAwayDiscountChooserFragment : ListFragment() {
    companion object {

        val ARG_DISCOUNT = "arg_discount"
        val ARG_DISCOUNTS = "arg_discounts"
        val REQUEST_CODE = 12

        fun newInstance(discounts: ArrayList<Discount>): TakeAwayDiscountChooserFragment {
            val args = Bundle()
            args.putParcelableArrayList(ARG_DISCOUNTS, discounts)
            val fragment = TakeAwayDiscountChooserFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, this.getString(R.string.additional_discount))
        val adapter = DiscountSpinnerAdapter(activity)
        // The !! throws if the fragment was built without newInstance, because the list would then
        // be missing.
        adapter.setData(arguments.getParcelableArrayList<Discount>(ARG_DISCOUNTS)!!)
        this.listAdapter = adapter
    }


    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The cast relies on the adapter holding the Discount list set in onViewCreated.
        val discount = listAdapter.getItem(position) as Discount
        val output = Intent()
        output.putExtra(ARG_DISCOUNT, discount)
        // The result is set before finish so the caller receives the chosen discount under
        // ARG_DISCOUNT.
        activity.setResult(Activity.RESULT_OK, output)
        activity.finish()
    }


}
