package com.lannoren.appmakerstorenative.gadgets.information

import android.view.View

/**
 * A tap on the header's map button: shows the place on the map.
 */
internal class MapClickListener(private val listener: InformationFragmentAdapter.OnItemClickListener?) : View.OnClickListener {

    /**
     * A null listener makes the tap do nothing.
     */
    override fun onClick(v: View?) {
        listener?.onShowMapClick()
    }
}
