/*
 * Gives media screen tests the screen's recycler list once it has an adapter with items and
 * laid-out children, and the row view at an adapter position.
 */
package com.lannoren.appmakerstorenative.media

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.R

/**
 * Reads the lists of the media gadgets' screens.
 */
abstract class MediaTestCase : AppTestCase() {

    protected fun list(activity: AppCompatActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows exist only after layout, so an adapter with items is not enough on its own.
        waitUntil { list.adapter != null && list.adapter!!.itemCount > 0 && list.childCount > 0 }
        return list
    }

    /**
     * Throws when no holder is laid out at that position.
     */
    protected fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}
