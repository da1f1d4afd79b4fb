/*
 * Binds a list of gadgets to rows that show their titles, and hands a tapped row's gadget to the
 * listener given at construction. The adapter keeps the list it was given, so changes to that list
 * appear only after the usual RecyclerView notify calls.
 */
package com.lannoren.appmakerstorenative.fragments

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/**
 * The sub-gadget strip: one button-like title a gadget.
 */
class SubGadgetAdapter(private val listener: OnSubGadgetClickListener, private val gadgets: List<RealmGadget>) :
        RecyclerView.Adapter<SubGadgetAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_subgadget, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val gadget = gadgets[position]
        holder.title.text = gadget.title
        // Each bind replaces the row's click listener, so a recycled row reports the gadget it now
        // shows.
        holder.itemView.setOnClickListener { listener.onSubGadgetClick(gadget) }
    }

    override fun getItemCount() = gadgets.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
    }
}
