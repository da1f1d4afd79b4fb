package com.lannoren.appmakerstorenative.gadgets.take_away

import android.view.MenuItem
import com.lannoren.appmakerstorenative.R

/**
 * The grid or list mode of a take-away gadget's product lists, kept per gadget while the app runs,
 * so every level of the gadget shows the mode last chosen. Auto (the start when allowed) shows
 * levels with products as a grid and other levels as a list.
 */
class ViewModeController(private val gadgetId: Long, autoModeAllowed: Boolean) {

    /**
     * The mode stored for this gadget wins. Without one, auto is the start when allowed, and the
     * list otherwise.
     */
    var currentMode: Int = modes[gadgetId] ?: if (autoModeAllowed) VIEW_TYPE_AUTO else VIEW_TYPE_LIST
        private set

    /** The list becomes a grid; a grid, and auto (which shows products as a grid), become the list. */
    fun toggle() {
        currentMode = if (currentMode == VIEW_TYPE_LIST) VIEW_TYPE_GRID else VIEW_TYPE_LIST
        // Stored at once, so the next controller made for this gadget starts in this mode.
        modes[gadgetId] = currentMode
    }

    /** The menu item shows the mode a tap switches to. */
    fun setActionBarIcon(item: MenuItem?) {
        item ?: return
        if (currentMode != VIEW_TYPE_LIST) {
            item.setIcon(R.drawable.ic_view_list)
            item.setTitle(R.string.take_away_view_mode_list)
        } else {
            item.setIcon(R.drawable.ic_view_grid)
            item.setTitle(R.string.take_away_view_mode_grid)
        }
    }

    companion object {
        const val VIEW_TYPE_AUTO = 0
        const val VIEW_TYPE_GRID = 1
        const val VIEW_TYPE_LIST = 2

        /**
         * Shared by every controller and held only in memory, so all modes go back to the start
         * when the process ends.
         */
        private val modes = HashMap<Long, Int>()
    }
}
