/*
 * Fetches one gadget by id through the service of the base request, handing the optional query map
 * to the service as given, after clearing the retry policy.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

class InformationGadgetRequest(val gadgetId: Long,
                               val queryParams: Map<String, String?>?
) : BaseRetrofitSpiceRequest<RealmGadget>(RealmGadget::class.java) {

    override fun loadDataFromNetwork(): RealmGadget? {
        retryPolicy = null
        return service.getGadget(gadgetId, queryParams)
    }
}
