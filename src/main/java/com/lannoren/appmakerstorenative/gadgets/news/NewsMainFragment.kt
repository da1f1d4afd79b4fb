/*
 * Opens one news source from the main news list. For a chosen item it builds a
 * NewsListItemFragment with the item's title, feed URL and sub-gadget ids.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.support.v4.app.Fragment
import android.text.TextUtils

import com.lannoren.appmakerstorenative.data.gadget_item.RealmNewsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

class NewsMainFragment : BaseRealmGadgetListFragment<RealmNewsItem>() {
    override fun getChildFragment(item: RealmNewsItem): Fragment {
        // An empty URL becomes null, so no feed is fetched; otherwise "+" is escaped, e.g. "a+b"
        // becomes "a%2Bb".
        val url = if (TextUtils.isEmpty(item.url)) null else item.url.replace("+", "%2B")
        val gadgetItem = getGadgetItem(gadgetId, item.id)
        val gadgetTitle = item.title
        // When no gadget item is found, null sub-gadget ids are passed on.
        return NewsListItemFragment.newInstance(gadgetTitle, url, gadgetItem?.subGadgetIds)
    }

    override val realmClass: Class<RealmNewsItem> get() {
        return RealmNewsItem::class.java
    }

    /**
     * Searching is done on the title field.
     */
    override val searchableField: String? get() {
        return "title"
    }
}
