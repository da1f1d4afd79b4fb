package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.app.Activity

import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/**
 * Hands a loaded page to its provider, the first page replacing the rows and later ones appended,
 * with the page counts; ends the loading state either way and shows a failure.
 */
class LoadErrorListener(private val provider: NetworkDataProvider, private val page: Int?,
                        context: Activity?) : BaseErrorRequestListener<RealmGadget>(context) {

    override fun onRequestFinished(success: Boolean) {
        super.onRequestFinished(success)
        // Called on both success and failure, so the loading state always ends. Callbacks are null
        // after destroy.
        provider.callbacks?.startLoading(false)
    }

    override fun onRequestSuccess(gadget: RealmGadget?) {
        super.onRequestSuccess(gadget)
        if (gadget != null && provider.callbacks != null) {
            // A page of null and page 1 both count as the first page and replace the rows.
            provider.processGadgetData(gadget, page == null || page == 1)
            provider.callbacks?.updateGadgetInfo(gadget)
        }
    }
}
