/*
 * Shows a horizontal strip of sub-gadgets whose ids arrive in the fragment arguments, and removes
 * itself when there is nothing to show. newInstance copies the caller's bundle and adds the id
 * array. onViewCreated reads the array back and starts an asynchronous Realm query. The query's
 * change listener rebuilds the adapter in the requested order whenever the results change. A tap
 * is passed on to the host activity, and the listener is detached when the view goes.
 */
package com.lannoren.appmakerstorenative.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.kotlin.oneOf
import kotlinx.android.synthetic.main.fragment_dynamic_subgadgets.*
import org.apache.commons.lang3.ArrayUtils

class SubGadgetFragment : BaseAppFragment(), OnSubGadgetClickListener {
    companion object {
        val SUBGADGET_ARG = "subgadget_arg"

        fun newInstance(initArgs: Bundle, subGadgets: LongArray?): SubGadgetFragment {
            // Copying the bundle leaves the caller's arguments untouched, so one base bundle can
            // seed several fragments.
            val bundle = Bundle(initArgs)
            bundle.putLongArray(SUBGADGET_ARG, subGadgets)

            val fragment = SubGadgetFragment()
            fragment.arguments = bundle
            return fragment
        }

        fun newInstance(initArgs: Bundle, subGadgetList: List<RealmLong>?): SubGadgetFragment {
            // A null list becomes a null array, which onViewCreated handles like an empty one by
            // removing the fragment.
            return newInstance(initArgs, subGadgetList?.map { it.value }?.toLongArray())
        }
    }

    private var mGadgetResults: RealmResults<RealmGadget>? = null

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_dynamic_subgadgets, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val subgadgets = arguments.getLongArray(SUBGADGET_ARG)
        if (subgadgets != null && subgadgets.isNotEmpty()) {
            loadGadgets(subgadgets)
        } else {
            removeThisFragment()
        }
    }

    private fun removeThisFragment() {
        // Removal can come from the async callback after state is saved, hence the isAdded check
        // and the state-loss commit.
        if (isAdded) {
            fragmentManager
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss()
        }
    }

    private fun loadGadgets(subgadgetIds: LongArray) {
        mGadgetResults = realm
                .where(RealmGadget::class.java)
                .oneOf("id", ArrayUtils.toObject(subgadgetIds))
                .findAllAsync()

        mGadgetResults?.addChangeListener(RealmChangeListener<RealmResults<RealmGadget>> { results ->
            if (results.isEmpty()) {
                removeThisFragment()
            } else {
                rvGadgets.visibility = View.VISIBLE

                // keep the order of the requested ids
                val list = arrayListOf<RealmGadget>()
                // For ids [5, 2, 9] with results holding 2 and 5, the list becomes [5, 2]; an id
                // with no match is skipped.
                subgadgetIds.forEach { id ->
                    val gadget = results.firstOrNull { it.id == id }
                    if (gadget != null) {
                        list.add(gadget)
                    }
                }

                rvGadgets.adapter = SubGadgetAdapter(this, list)
            }
        })

        rvGadgets.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * OnSubgadgetClickListener implementation
     */
    override fun onSubGadgetClick(gadget: RealmGadget) {
        val activity = activity
        // isValid guards against a gadget deleted from Realm after the list was built.
        if (activity is OnGadgetFragmentInteractionListener && gadget.isValid) {
            activity.onNewGadgetSelected(gadget.key, gadget.id)
        }
    }

    override fun onDestroyView() {
        // Listeners go with the view: a strip kept on the back stack loses its view but not
        // itself, and the async query must not call back into the missing view.
        mGadgetResults?.removeAllChangeListeners()

        super.onDestroyView()
    }
}
