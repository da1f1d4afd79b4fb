package com.lannoren.appmakerstorenative.gadgets.events

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

/**
 * The events of the gadget by name; a tap, or an event opened as an item, shows the event's detail.
 */
class EventsMainFragment : BaseRealmGadgetListFragment<RealmEventsItem>(), GadgetParentFragment {
    override val realmClass: Class<RealmEventsItem> get() = RealmEventsItem::class.java

    /**
     * The tapped item is not used here: every event opens a fresh EventsDetailFragment.
     */
    override fun getChildFragment(item: RealmEventsItem): Fragment = EventsDetailFragment()

    override fun getChildFragmentClass(): Class<out Fragment> = EventsDetailFragment::class.java
}
