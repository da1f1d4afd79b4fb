/*
 * Reads the gadget id and the parent id from the fragment arguments in onCreate, then looks up the
 * matching gadget and item records in Realm by those ids. The realmGadget, gadgetSettings and
 * gadgetItem getters run a new query on every read, so they follow the current Realm state and are
 * null when nothing matches. Subgadget fragments go into the subgadgets container, either alone
 * through initSubgadgets or in the same transaction as a new main fragment through
 * replaceFragment. gadgetId and parentId stay 0 until onCreate has run.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.os.Bundle
import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.fragments.SubGadgetFragment
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import io.realm.RealmObject

abstract class BaseRealmGadgetFragment : BaseAppFragment() {

    /**
     * Runs a new query on every access instead of caching, and returns null when no gadget has
     * this id.
     */
    protected val realmGadget: RealmGadget?
        get() {
            val condition = realm.where(RealmGadget::class.java)
            return condition.equalTo("id", gadgetId).findFirst()
        }

    protected val gadgetSettings: GadgetSettings?
        get() = realmGadget?.settings

    /**
     * Looks up the item whose id is parentId within this gadget.
     */
    protected val gadgetItem: RealmGadgetItem?
        get() = getGadgetItem(gadgetId, parentId)

    val isPoppingBackStack: Boolean
        get() {
            // Returns false when the fragment is detached or the host is some other kind of
            // activity.
            if (isAdded && activity is BaseAppActivity) {
                return (activity as BaseAppActivity).isPoppingBackStack
            }
            return false
        }

    var gadgetId: Long = 0
        private set

    var parentId: Long = 0

    /**
     * A parentId of 0 marks the gadget's top level, where there is no parent item.
     */
    val isRootLevel: Boolean
        get() = parentId == 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        gadgetId = GadgetParamBundle.getGadgetId(arguments)
        parentId = GadgetParamBundle.getParentId(arguments)
    }

    /**
     * Matches both gadgetId and id = parentId, so the result is the record of the current parent
     * within this gadget.
     */
    protected fun <T : RealmObject> getContentGadgetItem(clazz: Class<T>): T? {
        val condition = realm.where(clazz).equalTo("gadgetId", gadgetId)
        return condition.equalTo("id", parentId).findFirst()
    }

    private inline fun <reified T : RealmObject> getContentGadgetItem(): T? {
        return getContentGadgetItem(T::class.java)
    }

    protected fun getGadgetItem(gadgetId: Long, itemId: Long): RealmGadgetItem? {
        val condition = realm.where(RealmGadgetItem::class.java).equalTo("gadgetId", gadgetId)
        return condition.equalTo("id", itemId).findFirst()
    }

    open fun initRootSubgadgets() {
        realmGadget?.let { initSubgadgets(it.subGadgetIds) }
    }

    fun setDefaultTitle() {
        realmGadget?.let {
            ActionBarUtils.setTitle(activity, it.title)
        }
    }

    fun initCurrentSubgadgets() {
        gadgetItem?.let {
            initSubgadgets(it.subGadgetIds)
        }
    }

    fun initSubgadgets(subGadgets: List<RealmLong>?) {
        // A null list is passed on unchanged, together with this fragment's own arguments;
        // commitAllowingStateLoss lets this run after state has been saved.
        val fragment = SubGadgetFragment.newInstance(arguments, subGadgets)
        fragmentManager.beginTransaction()
                .replace(R.id.subgadgets, fragment)
                .commitAllowingStateLoss()
    }

    /**
     * JvmOverloads also gives Java callers a version without subGadgetIds.
     */
    @JvmOverloads
    fun replaceFragment(fragment: Fragment?, addToBackStack: Boolean, subGadgetIds: List<RealmLong>? = null) {
        if (fragment == null) {
            return
        }
        // The child's existing arguments are kept and gadget_id is added to them; a new Bundle is
        // attached only when the child has none.
        var bundle: Bundle? = fragment.arguments
        if (bundle == null) {
            bundle = Bundle()
            fragment.arguments = bundle
        }
        bundle.putLong("gadget_id", gadgetId)

        // Both containers change in one transaction, so one back press restores the main content
        // and the subgadgets together.
        val transaction = fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)


        // Built from this fragment's arguments, not from the child's.
        transaction.replace(R.id.subgadgets, SubGadgetFragment.newInstance(arguments, subGadgetIds))

        if (addToBackStack) {
            transaction.addToBackStack(null)
        }

        // Plain commit throws if it is called after the activity has saved its state.
        transaction.commit()
    }
}
