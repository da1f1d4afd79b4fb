/*
 * Inflates the point-of-interest detail layout and, once the view exists, puts the gadget item's
 * title into tvTitle; a null item leaves the title empty.
 */
package com.lannoren.appmakerstorenative.gadgets.poi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment

/**
 * A point of interest: the title of the gadget item of its arguments (gadget_id, param_id).
 */
class PoiDetailFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_gadget_poi_detail, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base class's onViewCreated runs first, and only then is the title read.
        requireView().findViewById<TextView>(R.id.tvTitle).text = gadgetItem?.title
    }
}
