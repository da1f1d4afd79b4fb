/*
 * Builds a tag-filter dialog from its arguments and returns the user's choice to whoever set the
 * target fragment. newInstance packs the tag list and the OR flag into the arguments.
 * onCreateDialog copies the tags and binds one checkbox to each copy, so each toggle writes
 * straight into that copy. On OK it puts the copied list and the OR radio state into an Intent
 * under the same two keys. Tag is parcelled as its name and then 1 or 0, so it can travel both in
 * the Bundle and in the result Intent.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R

/**
 * Lets the user check tags and choose whether an entry needs any of them (OR) or all (AND); OK
 * hands both to the target fragment's onActivityResult. The tags are copies, so a cancelled dialog
 * changes nothing.
 */
class InformationDialogTagsFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tags = arguments.getParcelableArrayList<Tag>(ARG_ARRAY_LIST_TAGS)
                .mapTo(ArrayList()) { Tag(it.name, it.isChecked) }
        val view = activity.layoutInflater.inflate(R.layout.dialog_information_tags, null)
        val llTags = view.findViewById<LinearLayout>(R.id.llTags)
        for (tag in tags) {
            val checkBox = CheckBox(activity)
            checkBox.text = tag.name
            checkBox.isChecked = tag.isChecked
            // The listener captures this tag's copy, so the list sent on OK holds the checkbox
            // states as they are at the moment OK is tapped.
            checkBox.setOnCheckedChangeListener { _, isChecked -> tag.isChecked = isChecked }
            llTags.addView(checkBox)
        }
        val rbOr = view.findViewById<RadioButton>(R.id.rbOr)
        // A missing argument defaults to OR. AND is set to the opposite, so the two buttons always
        // start opposite: false gives OR unchecked and AND checked.
        rbOr.isChecked = arguments.getBoolean(ARG_SELECTED_OR_CONDITION, true)
        view.findViewById<RadioButton>(R.id.rbAnd).isChecked = !rbOr.isChecked

        return AlertDialog.Builder(activity)
                .setTitle(R.string.information_tags_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val data = Intent()
                            .putParcelableArrayListExtra(ARG_ARRAY_LIST_TAGS, tags)
                            .putExtra(ARG_SELECTED_OR_CONDITION, rbOr.isChecked)
                    // With no target fragment the result is dropped. The request code is the one
                    // the caller gave along with the target.
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    /** A tag of the gadget and whether the filter uses it. */
    class Tag(val name: String, var isChecked: Boolean) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            // The flag is written as 1 or 0 after the name, and createFromParcel reads them in
            // that order, treating only 1 as checked.
            dest.writeInt(if (isChecked) 1 else 0)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Tag> {
                override fun createFromParcel(source: Parcel): Tag = Tag(source.readString(), source.readInt() == 1)

                override fun newArray(size: Int): Array<Tag?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        const val ARG_ARRAY_LIST_TAGS = "arg_array_list_tags"
        const val ARG_SELECTED_OR_CONDITION = "arg_selected_or_condition"

        /**
         * The dialog reads both values back under these keys, and its result Intent uses the same
         * keys, so the receiver can read the result with these constants.
         */
        fun newInstance(tags: ArrayList<Tag>, selectedOrCondition: Boolean): InformationDialogTagsFragment {
            val args = Bundle()
            args.putParcelableArrayList(ARG_ARRAY_LIST_TAGS, tags)
            args.putBoolean(ARG_SELECTED_OR_CONDITION, selectedOrCondition)
            val fragment = InformationDialogTagsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
