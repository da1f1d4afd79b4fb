package com.lannoren.appmakerstorenative.gadgets.take_away

/**
 * A host with the take-away bottom bar: opens the screen of a bar button (R.id.btnProducts,
 * btnCart, btnHistory).
 */
interface BottomBarInteractionListener {

    /**
     * May be null, so callers must check before using it.
     */
    val bottomBarController: BottomBarController?

    fun openFragmentById(resId: Int)
}
