/*
 * Configures the generic Realm list fragment for QR code items: the Realm class to query, the
 * adapter to show them, and the fragment to open for a tapped item.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

/**
 * The QR code gadget's codes; a tap opens the code's content.
 */
class QrcodeMainFragment : BaseRealmGadgetListFragment<RealmQrcodeItem>() {

    override val realmClass: Class<RealmQrcodeItem>
        get() = RealmQrcodeItem::class.java

    override val newAdapter: BaseRealmAdapter<RealmQrcodeItem>
        get() = QrcodeMainFragmentAdapter(activity)

    /**
     * Each tap opens a fresh QrcodeContentFragment with no arguments; the tapped item is not
     * passed to it.
     */
    override fun getChildFragment(item: RealmQrcodeItem): Fragment? = QrcodeContentFragment.newInstance()
}
