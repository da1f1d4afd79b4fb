/*
 * Shows the gadgets of the first stored app content as a vertical list with dividers, and passes a
 * tap on a row to the host activity. onCreateView inflates a layout that holds the recycler view
 * and a progress indicator. onViewCreated then reads the gadgets from the fragment's Realm,
 * attaches the adapter and ends the progress state. The inner adapter looks up the host activity
 * only when a row is tapped, so a host that does not implement OnGadgetFragmentInteractionListener
 * simply ignores taps.
 */
package com.lannoren.appmakerstorenative.fragments

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/**
 * The main screen: the app's gadgets in the content's order; a tap opens the gadget through the
 * host.
 */
class GadgetListFragment : BaseAppFragment() {

    companion object {
        fun newInstance(): GadgetListFragment = GadgetListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.recycler_view_with_progress, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no RealmAppContent stored, findFirst gives null and orEmpty turns that into an
        // empty list, so the screen still builds.
        val gadgets = realm.where(RealmAppContent::class.java).findFirst()?.gadgets.orEmpty()
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = GadgetAdapter(gadgets)
        // The flag passed is true exactly when there are no gadgets to show.
        stopProgress(gadgets.isEmpty())
    }

    private inner class GadgetAdapter(private val gadgets: List<RealmGadget>) : RecyclerView.Adapter<GadgetAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_gadget, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val gadget = gadgets[position]
            holder.title.text = gadget.title
            // The listener keeps this row's gadget. The cast to the listener interface happens at
            // tap time, so the key and id sent are those of the row as it was last bound.
            holder.itemView.setOnClickListener {
                (activity as? OnGadgetFragmentInteractionListener)?.onNewGadgetSelected(gadget.key, gadget.id)
            }
        }

        override fun getItemCount() = gadgets.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.tvTitle)
        }
    }
}
