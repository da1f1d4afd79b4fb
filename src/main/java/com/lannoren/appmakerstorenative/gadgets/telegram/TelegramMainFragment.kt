/*
 * Lists stored Telegram items through the shared Realm-backed gadget list, searching on the
 * channel field. Each item opens as a news list built from its channel, its URL and any sub-gadget
 * IDs.
 */
package com.lannoren.appmakerstorenative.gadgets.telegram

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTelegramItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.news.NewsListItemFragment

class TelegramMainFragment: BaseRealmGadgetListFragment<RealmTelegramItem>() {
    override val realmClass: Class<RealmTelegramItem> get() = RealmTelegramItem::class.java

    override val searchableField: String? get() = "channel"

    override fun getChildFragment(item: RealmTelegramItem): Fragment {
        // If no gadget item is found for this ID, subGadgetIds stays null and is passed to the
        // news fragment as is.
        val subGadgetIds = getGadgetItem(gadgetId, item.id)?.subGadgetIds
        return NewsListItemFragment.newInstance(item.channel, item.url, subGadgetIds)
    }
}
