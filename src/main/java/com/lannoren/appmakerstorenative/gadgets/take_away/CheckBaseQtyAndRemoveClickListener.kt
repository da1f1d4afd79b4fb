package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.DialogInterface

/**
 * A single stateless instance is shared, so every dialog can reuse it.
 */
internal object CheckBaseQtyAndRemoveClickListener : DialogInterface.OnClickListener {

    // Closes the dialog without any further action
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
