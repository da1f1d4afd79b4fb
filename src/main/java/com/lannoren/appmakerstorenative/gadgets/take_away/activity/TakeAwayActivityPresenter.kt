/*
 * Once the activity view is ready, it fetches the gadget's cart from the server and writes it into
 * Realm through CartController.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.base.BaseMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.managers.CartController
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

import io.realm.Realm

class TakeAwayActivityPresenter : BaseMvpPresenter<TakeAwayActivityView>(), TakeAwayActivityMvpPresenter {
    override fun viewIsReady() {
        view?.let {
            // This does nothing when no view is attached; gadgetId must be non-null.
            fetchCart(it.realmInstance, it.gadgetId!!)
        }
    }

    private fun fetchCart(realm: Realm, gadgetId: Long) {
        // No request is made if the view has detached. A failure is ignored, leaving the locally
        // stored cart as it was, and success writes into the realm captured at call time.
        view?.singleThreadSpiceManager?.execute(TakeAwayShowCartItemsRequest(gadgetId), object : RequestListener<TakeAwayOrder> {

            override fun onRequestFailure(spiceException: SpiceException) {}

            override fun onRequestSuccess(result: TakeAwayOrder) {
                CartController.getInstance().updateCart(result, realm, gadgetId)
            }
        })
    }
}
