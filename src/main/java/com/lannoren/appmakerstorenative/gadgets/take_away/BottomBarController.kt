/*
 * Wires the host activity's three bottom-bar buttons (products, order history and cart) to one
 * shared click listener and tracks which of them is selected. Each button gets a background that
 * turns the app's background colour when selected or pressed. setSelection keeps at most one
 * button selected. onSaveInstanceState and onCreate pass that id through a Bundle so the choice
 * survives recreation, with products as the default. The class also drives the cart count badge
 * and can hide the whole bar.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.AppContentSettings

class BottomBarController(activity: Activity, onClickListener: View.OnClickListener) {

    /**
     * Bundle key shared by onSaveInstanceState and onCreate; both must use the same key for the
     * selection to be restored.
     */
    private val ARG_SELECTION = "arg_selection"

    private val tvBadgeCount: TextView = activity.findViewById(R.id.tvCount)

    private val btnProducts: ImageButton = activity.findViewById(R.id.btnProducts)
    private val btnOrderHistory: ImageButton = activity.findViewById(R.id.btnHistory)
    private val btnCart: ImageButton = activity.findViewById(R.id.btnCart)

    private val llBottomBar: View = activity.findViewById(R.id.llBottomBar)

    /**
     * Layout id of the selected button, or 0 before any selection; only setSelection changes it.
     */
    var selectedId: Int = 0
        private set

    init {
        btnProducts.setOnClickListener(onClickListener)
        btnCart.setOnClickListener(onClickListener)
        btnOrderHistory.setOnClickListener(onClickListener)

        btnProducts.background = generateStateListDrawable()
        btnOrderHistory.background = generateStateListDrawable()
        btnCart.background = generateStateListDrawable()
    }

    /**
     * Each call builds a separate drawable, so each button gets its own instance. A state list
     * uses the first entry that matches, so the empty state set, which matches anything, must be
     * added last or it would hide the selected and pressed entries.
     */
    private fun generateStateListDrawable(): StateListDrawable {
        val backgroundColor = AppContentSettings.getInstance().backgroundColor
        val shape = RectShape()
        val defaultShape = ShapeDrawable(shape)
        defaultShape.paint.color = Color.WHITE

        val selectedShape = ShapeDrawable(shape)
        selectedShape.paint.color = backgroundColor

        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_selected), selectedShape)
        drawable.addState(intArrayOf(android.R.attr.state_pressed), selectedShape)
        drawable.addState(intArrayOf(), defaultShape)

        return drawable
    }

    fun setVisible(visible: Boolean) {
        llBottomBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Passing the current id again does nothing. Otherwise all three buttons are cleared and the
     * matching one is selected; an id that matches none leaves every button unselected but is
     * still stored.
     */
    fun setSelection(resId: Int) {
        if (resId != selectedId) {
            btnProducts.isSelected = false
            btnOrderHistory.isSelected = false
            btnCart.isSelected = false

            selectedId = resId
            when (resId) {
                R.id.btnProducts -> btnProducts.isSelected = true
                R.id.btnCart -> btnCart.isSelected = true
                R.id.btnHistory -> btnOrderHistory.isSelected = true
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_SELECTION, selectedId)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // Without saved state the products tab is selected. selectedId starts at 0, so this first
        // call always applies unless the restored id is 0.
        setSelection(savedInstanceState?.getInt(ARG_SELECTION) ?: R.id.btnProducts)
    }

    /**
     * A count of 0 or below hides the badge; 3 shows "3".
     */
    fun updateBadgeCount(count: Int) {
        if (tvBadgeCount != null) {
            tvBadgeCount.text = count.toString()
            tvBadgeCount.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * true swaps the cart image for the labelled selector; false leaves the current image alone.
     */
    fun applyFFG(applyFFG: Boolean) {
        if (applyFFG) {
            btnCart.setImageDrawable(ContextCompat.getDrawable(btnCart.context,
                    R.drawable.ic_cart_selector_label))
        }
    }
}
