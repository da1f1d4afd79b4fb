/*
 * Loads a gadget's content items one page at a time through a network request and passes them to
 * the callbacks, either replacing the adapter data or appending to it. The location given to
 * onLocationReady is kept and added to every later request, so coordinates are only sent once it
 * has been called before load. destroy clears the activity reference after the base cleanup.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.app.Activity
import android.location.Location
import android.view.Menu

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.request.InformationGadgetRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

class NetworkDataProvider(
        var context: Activity?,
        val spiceManager: AppSpiceManager?,
        gadgetId: Long,
        callbacks: DataProviderCallbacks?,
        isLocationFilter: Boolean,
        isShowMore: Boolean
) : BaseDataProvider(gadgetId, callbacks, isLocationFilter, isShowMore) {

    private var currentLocation: Location? = null

    /**
     * Signals the start of loading, then builds the query map; a null page is sent as page "1",
     * and the page size is fixed at 20.
     */
    override fun load(page: Int?) {
        callbacks?.startLoading(true)
        val query = if (hasSearchQuery()) filterString else null
        // A category id of 0 means no category filter, so it is sent as null; this local shadows
        // the inherited property.
        val categoryId = if (categoryId == 0L) null else categoryId
        // Latitude and longitude stay null until a location arrives, and the search text is null
        // when there is no query.
        val queryParams = mapOf(
                Pair("latitude", currentLocation?.latitude?.toString()),
                Pair("longitude", currentLocation?.longitude?.toString()),
                Pair("search[text]", query),
                Pair("per_page", "20"),
                Pair("page", page?.toString() ?: "1"),
                Pair("category_id", categoryId?.toString())
        )

        // The listener gets this provider and the page, so result and error handling happen
        // outside this method.
        spiceManager?.execute(InformationGadgetRequest(gadgetId, queryParams), LoadErrorListener(this, page, context))
    }

    /**
     * With replaceResults the list is set even when null; otherwise only a non-null list is
     * appended.
     */
    fun processGadgetData(gadget: RealmGadget, replaceResults: Boolean) {
        val data = gadget.contentItems
        if (replaceResults) callbacks?.setAdapterData(data)
        else if (data != null) callbacks?.addAdapterData(data)
    }

    override fun onLocationReady(currentLocation: Location) {
        this.currentLocation = currentLocation
    }

    override fun destroy() {
        super.destroy()
        this.context = null
    }

    override fun initMenu(menu: Menu) {

    }

}
