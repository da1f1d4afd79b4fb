package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/**
 * The screen a data provider fills: rows replaced or appended, page counts of a paged gadget, and
 * the loading state.
 */
interface DataProviderCallbacks {

    /**
     * Replaces every row. RealmDataProvider always uses this.
     */
    fun setAdapterData(data: List<RealmInformationItem>?)

    /**
     * Appends a later page after the rows already shown.
     */
    fun addAdapterData(data: List<RealmInformationItem>)

    fun updateGadgetInfo(gadget: RealmGadget)

    fun startLoading(start: Boolean)
}
