package com.lannoren.appmakerstorenative.gadgets.events

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

/**
 * The events of the gadget by name; a tap opens the event's detail.
 */
class EventsMainFragment : BaseRealmGadgetListFragment<RealmEventsItem>() {
    override val realmClass: Class<RealmEventsItem> get() = RealmEventsItem::class.java

    override fun getChildFragment(item: RealmEventsItem): Fragment = EventsDetailFragment()
}
