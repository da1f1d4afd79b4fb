/*
 * Fills a recycled header row with an item's title, optional HTML description, photo, address,
 * tags, contact buttons, map button and rating row, and hides each view whose data is empty.
 * setHeaderView fills the fixed views and rebuilds the contacts container. initMapButton then
 * appends to that same container, so it has to be called after setHeaderView, which removes every
 * child first. initRatingBar picks either the star row or the rate button. hideViews collapses the
 * main views.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.RatingView
import com.bumptech.glide.Glide

import com.lannoren.appmakerstorenative.R

/**
 * Views are looked up once here and reused on every bind, so each binding step sets visibility in
 * both branches rather than relying on the layout defaults.
 */
internal class HeaderViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
    private val tvTitle: TextView = headerView.findViewById(R.id.tvTitle) as TextView
    private val webViewDescription: CustomWebView = headerView.findViewById(R.id.webViewDescription) as CustomWebView
    private val tvTags: TextView = headerView.findViewById(R.id.tvTags) as TextView
    private val ivPicture: ImageView = headerView.findViewById(R.id.ivPicture) as ImageView
    private val tvAddress: TextView = headerView.findViewById(R.id.tvAddress) as TextView
    private val llContacts: LinearLayout = headerView.findViewById(R.id.llInformationContacts) as LinearLayout
    private val llRating: LinearLayout = headerView.findViewById(R.id.llRating) as LinearLayout
    private val btnRateIt: Button = headerView.findViewById(R.id.btnRateIt) as Button

    fun setHeaderView(context: Activity, item: RealmInformationItem) {
        // Drops contact and map rows from the previous bind so that a reused holder does not pile
        // up duplicates.
        llContacts.removeAllViews()
        val title = item.title
        val description = item.description
        val address = item.address
        //init title
        tvTitle.text = title
        // The title is always made visible, which undoes an earlier hideViews; a null title just
        // shows empty text.
        tvTitle.visibility = VISIBLE
        //init description
        if (!TextUtils.isEmpty(description)) {
            webViewDescription.visibility = VISIBLE
            webViewDescription.loadData(description)
        } else {
            webViewDescription.visibility = GONE
        }
        //init image
        val originalPhoto = item.originalPhoto
        if (!TextUtils.isEmpty(originalPhoto)) {
            ivPicture.visibility = VISIBLE
            // The bitmap is transformed before it reaches ivPicture, and the same URL string is
            // handed to the click listener.
            Glide.with(context).load(originalPhoto).asBitmap().transform(LogoTransformation(context)).into(ivPicture)
            ivPicture.setOnClickListener(PhotoClickListener(context, originalPhoto))
        } else {
            ivPicture.visibility = GONE
        }
        //init address
        if (address != null && !TextUtils.isEmpty(address)) {
            tvAddress.visibility = VISIBLE
            tvAddress.text = address
        } else {
            tvAddress.visibility = GONE
        }
        initContacts(context, item)
        initTagsText(item)
    }

    /**
     * Only the picture, address, description and title are hidden; tags, contacts, the rating row
     * and the rate button keep whatever visibility they had.
     */
    internal fun hideViews() {
        ivPicture.visibility = GONE
        tvAddress.visibility = GONE
        webViewDescription.visibility = GONE
        tvTitle.visibility = GONE
    }

    /**
     * Suppresses the lint warning about reading drawables by index from a TypedArray built from
     * custom attributes.
     */
    @SuppressLint("ResourceType")
    private fun initContacts(context: Activity, item: RealmInformationItem) {
        val contacts = item.contacts

        if (!ListUtils.isEmpty(contacts)) { // set Contacts
            llContacts.visibility = VISIBLE
            // The three drawables are resolved from the current theme once per bind. Indices 0, 1
            // and 2 follow the order of the attribute array, and the TypedArray is recycled
            // straight after reading.
            val ta = context.theme.obtainStyledAttributes(intArrayOf(
                    R.attr.emailDrawable,
                    R.attr.phoneDrawable,
                    R.attr.linkDrawable))
            val emailDrawable = ta.getDrawable(0)
            val phoneDrawable = ta.getDrawable(1)
            val linkDrawable = ta.getDrawable(2)
            ta.recycle()
            // Each contact gets one freshly inflated row, in list order, and each row gets its own
            // click listener carrying that contact's value and type.
            for (contact in contacts) {
                val button = getButtonView(context)
                val label = contact.label
                val value = contact.value
                val itemType = contact.itemType
                button.setOnClickListener(ContactClickListener(context, value, itemType))
                val labelTextView = button.findViewById(R.id.text1) as TextView
                labelTextView.text = label
                val valueTextView = button.findViewById(R.id.text2) as TextView
                valueTextView.text = value
                val icon = button.findViewById(R.id.ivIcon) as ImageView
                // Matching is exact and case-sensitive: "phone" gets phoneDrawable, while "Phone"
                // or "fax" hide the icon instead of showing an empty slot.
                when (itemType) {
                    "email" -> icon.setImageDrawable(emailDrawable)
                    "phone" -> icon.setImageDrawable(phoneDrawable)
                    "link" -> icon.setImageDrawable(linkDrawable)
                    else -> icon.visibility = GONE
                }
                llContacts.addView(button)
            }
        }
    }

    /**
     * Visibility depends on the tags list, but the text shown comes from the separate tagsFromList
     * property.
     */
    private fun initTagsText(item: RealmInformationItem) {
        if (!ListUtils.isEmpty(item.tags)) {
            tvTags.visibility = VISIBLE
            tvTags.text = item.tagsFromList
        } else {
            tvTags.visibility = GONE
        }
    }

    /**
     * After every call exactly one of llRating and btnRateIt is visible.
     */
    fun initRatingBar(context: Activity, item: RealmInformationItem, imageUrl: String, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?, isItemRated: Boolean) {
        val ratings = item.ratings

        // With ratings present, the row shows the stars for the average plus the count, for
        // example " (5)" for five ratings, and no rate button.
        if (ratings != null && !ratings.isEmpty()) {
            // Clears the previous stars and count so that rebinding does not add a second set.
            llRating.removeAllViews()
            llRating.visibility = VISIBLE
            btnRateIt.visibility = GONE
            llRating.setOnClickListener(RatingClickListener(onItemClickListener, item))

            val average = RatingBarUtils.getAverageRating(ratings)
            val starSize = context.resources.getDimensionPixelSize(R.dimen.info_gadget_rating_img_size)
            val ratingView = RatingView(context, starSize, average)
            ratingView.loadImage(imageUrl)
            llRating.addView(ratingView)

            val tv = TextView(context)
            // The leading space separates the count from the stars.
            tv.text = " (" + ratings.size + ")"
            // setTextSize with a float is in sp, so this scales with the user's font setting.
            tv.textSize = 21f
            llRating.addView(tv)
        } else {
            // An item that has already been rated gets a moderation notice and no click listener;
            // an unrated one gets the rate text and listener, whatever an earlier bind set.
            if (isItemRated) {
                btnRateIt.setText(R.string.your_feedback_is_waiting_for_moderation)
                btnRateIt.setOnClickListener(null)
            } else {
                btnRateIt.setText(R.string.info_rate_it)
                btnRateIt.setOnClickListener(RateItClickListener(onItemClickListener, item))
            }
            // Visibility is set after the text and listener for both rated states, and the star
            // row is hidden because there are no ratings to show.
            btnRateIt.visibility = VISIBLE
            llRating.visibility = GONE
        }
    }

    /**
     * Inflating with llContacts as parent but not attaching gives the row the container's layout
     * params while leaving the caller to add it.
     */
    private fun getButtonView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val button = inflater.inflate(R.layout.fragment_gadget_info_contact_item, llContacts, false)
        // Each row's background comes from AppThemeUtils, which keeps contact and map rows styled
        // alike.
        ViewCompat.setBackground(button, AppThemeUtils.getRoundedButtonDrawable(context))
        return button
    }

    /**
     * The map row is added only when both coordinates are non-null. The coordinates are not passed
     * to the listener, only the adapter callback, and the container is not cleared here.
     */
    fun initMapButton(context: Context, latitude: Double?, longitude: Double?, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?) {
        if (latitude != null && longitude != null) {
            llContacts.visibility = VISIBLE
            val ta = context.theme.obtainStyledAttributes(intArrayOf(R.attr.pinDrawable))
            val pinDrawable = ta.getDrawable(0)
            ta.recycle()
            val button = getButtonView(context)
            button.setOnClickListener(MapClickListener(onItemClickListener))
            val labelTextView = button.findViewById(R.id.text1) as TextView
            labelTextView.setText(R.string.poi_open_on_map)
            // The value line is hidden so that the map row shows only its label and pin icon.
            val valueTextView = button.findViewById<View>(R.id.text2)
            valueTextView.visibility = GONE
            val icon = button.findViewById(R.id.ivIcon) as ImageView
            icon.setImageDrawable(pinDrawable)
            llContacts.addView(button)
        }
    }
}
