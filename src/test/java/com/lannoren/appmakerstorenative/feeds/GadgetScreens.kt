/*
 * Helpers that read a GadgetActivity's current screen from its container, count a RecyclerView's
 * adapter rows (0 with no adapter yet), and lay a list out so a row can be found and clicked.
 */
package com.lannoren.appmakerstorenative.feeds

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R

val GadgetActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.container)

fun RecyclerView.rowCount(): Int = adapter?.itemCount ?: 0

/** Lays the list out, so its rows are views. */
fun RecyclerView.layOut() {
    measure(0, 0)
    layout(0, 0, 1000, 4000)
}

fun RecyclerView.clickRow(position: Int) {
    layOut()
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
