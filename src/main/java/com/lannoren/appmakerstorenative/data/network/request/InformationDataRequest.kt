/*
 * Fetches a single information item by its gadget id and item id through the service of the base
 * request.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest

class InformationDataRequest(val gadgetId: Long,
                             val itemId: Long
) : BaseRetrofitSpiceRequest<RealmInformationItem>(RealmInformationItem::class.java) {

    override fun loadDataFromNetwork(): RealmInformationItem? {
        // The retry policy is cleared on each load, before the service call is made.
        retryPolicy = null
        return service.getInformationGadgetItem(gadgetId, itemId)
    }
}
