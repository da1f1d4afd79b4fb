package com.lannoren.appmakerstorenative.gadgets.take_away

/**
 * Gets the price chosen in EditCustomPriceDialog; null when none was chosen.
 */
interface OnPriceReadyCallback {

    /**
     * Also null when the entered text was not a valid price.
     */
    fun onPriceReady(price: Float?)
}
