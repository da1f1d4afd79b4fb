package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.location.Location
import android.view.Menu

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.gadgets.information.InformationDialogTagsFragment

import io.realm.Realm

import java.util.TreeSet

/**
 * Serves a level from the gadget's items stored in Realm, all at once: the category's children,
 * or with a search text every entry below the category whose title or text holds it (any case).
 * Checked tags keep the entries having any of them (OR) or all of them (AND); with the location
 * filter and a known position the nearest come first.
 */
class RealmDataProvider(
        private val realm: Realm,
        gadgetId: Long,
        callbacks: DataProviderCallbacks?,
        isLocationFilter: Boolean,
        isShowMore: Boolean
) : BaseDataProvider(gadgetId, callbacks, isLocationFilter, isShowMore) {

    private var currentLocation: Location? = null

    init {
        // Every tag of the gadget, once each and unchecked, for the filter dialog
        val names = TreeSet<String>()
        // The TreeSet drops duplicates and sorts the names, so the dialog lists each tag once,
        // alphabetically.
        allItems().forEach { item -> item.tags?.forEach { names.add(it.value) } }
        if (names.isNotEmpty()) {
            // With no tags, tagsList stays null and initMenu hides the filter.
            tagsList = names.mapTo(ArrayList()) { InformationDialogTagsFragment.Tag(it, false) }
        }
    }

    private fun allItems(): List<RealmInformationItem> =
            realm.where(RealmInformationItem::class.java).equalTo("gadgetId", gadgetId).findAll()

    /**
     * The page is ignored; every matching row comes at once.
     */
    override fun load(page: Int?) {
        val all = allItems()
        var data = if (hasSearchQuery()) {
            val byId = all.associateBy { it.id }
            // A search covers the whole subtree below the category, not just its direct children.
            all.filter { isBelow(it, byId) && matchesSearch(it) }
        } else {
            all.filter { parentOf(it) == categoryId }
        }
        if (hasCheckedTags()) {
            // Reached only when tagsList is non-null, which hasCheckedTags(item) relies on.
            data = data.filter { hasCheckedTags(it) }
        }
        val location = currentLocation
        if (isLocationFilter && location != null) {
            // sortedBy is stable, so entries at equal distance keep their stored order. Without a
            // position, stored order stays.
            data = data.sortedBy { distance(it, location) }
        }
        callbacks?.setAdapterData(data)
    }

    /** The category holding the entry, 0 on the root level. */
    private fun parentOf(item: RealmInformationItem): Long =
            (if (item.isCategory) item.parentId else item.categoryId) ?: 0L

    private fun isBelow(item: RealmInformationItem, byId: Map<Long, RealmInformationItem>): Boolean {
        var parent = parentOf(item)
        // Bounded by the entry count, so a loop in the tree ends
        for (step in 0..byId.size) {
            if (parent == categoryId) return true
            // An id missing from byId ends the climb as not below.
            parent = byId[parent]?.let { parentOf(it) } ?: return false
        }
        return false
    }

    private fun matchesSearch(item: RealmInformationItem): Boolean {
        val text = filterString.trim()
        // Markup is blanked out, so searching "b" does not match the tag name in "<b>".
        val description = item.description?.replace(Regex("<[^>]*>"), " ")
        return item.title?.contains(text, true) == true || description?.contains(text, true) == true
    }

    private fun hasCheckedTags(item: RealmInformationItem): Boolean {
        val itemTags = item.tags?.map { it.value } ?: emptyList()
        val checked = tagsList.filter { it.isChecked }.map { it.name }
        // Example: with a and b checked and an item tagged a only, OR keeps the item and AND drops
        // it.
        return if (selectedOrCondition) checked.any { it in itemTags } else itemTags.containsAll(checked)
    }

    /** Metres to the entry; entries without coordinates go last. */
    private fun distance(item: RealmInformationItem, location: Location): Float {
        // Float.MAX_VALUE sorts the entry after every real distance.
        val latitude = item.latitude ?: return Float.MAX_VALUE
        val longitude = item.longitude ?: return Float.MAX_VALUE
        val result = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, latitude, longitude, result)
        return result[0]
    }

    override fun onLocationReady(currentLocation: Location) {
        this.currentLocation = currentLocation
    }

    override fun initMenu(menu: Menu) {
        // The filter shows only when the gadget has at least one tag.
        menu.findItem(R.id.filter)?.isVisible = !tagsList.isNullOrEmpty()
    }
}
